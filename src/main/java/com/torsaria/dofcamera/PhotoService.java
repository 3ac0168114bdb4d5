package com.torsaria.dofcamera;

/**
 * Represents the different photo upload services that are supported
 *
 */
public enum PhotoService 
{
	/**
	 * AuthResultTask, AlbumListTask and AlbumChoiceListener switch on these values, so a new
	 * constant needs cases there.
	 */
	Facebook,
	Flickr,
	Picasa,
	Twitter
}
