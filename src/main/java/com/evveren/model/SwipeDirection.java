package com.evveren.model;

public enum SwipeDirection {
	LEFT_TO_RIGHT,RIGHT_TO_LEFT,BOTTOM_TO_TOP,TOP_TO_BOTTOM
}
