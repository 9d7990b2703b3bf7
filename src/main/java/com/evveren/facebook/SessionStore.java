/*
 * Declares an empty class in the facebook package, with no fields or methods.
 */
package com.evveren.facebook;

public class SessionStore {
}
