/*
 * Plain data holder for an album's name, id and thumbnail string.
 */
package com.evveren.model;

public class Album {

    public String albumName;
    public String albumId;
    public String thumbnail;

}
