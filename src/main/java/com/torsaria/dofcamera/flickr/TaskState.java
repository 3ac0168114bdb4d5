/*
 * States that drive a task's run loop; FacebookSession handles five of them and ignores the rest.
 */
package com.torsaria.dofcamera.flickr;

public enum TaskState 
{
	State_Idle,
	State_CheckToken,
	State_LoadTokenFromServer,
	State_LoadAlbumList,
	State_AddAlbum,
	State_UploadPhoto,
	State_WebAuthenticate,
	State_PostTwitter,
	State_PostToAlbum
}
