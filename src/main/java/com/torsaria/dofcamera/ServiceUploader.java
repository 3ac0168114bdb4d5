/*
 * Gives background upload code a way to reach the UI thread. Each method wraps its arguments in a
 * Runnable and posts it to the activity's handler, so the dialogs those tasks open run on the
 * handler's thread in the order posted. The service field selects per-service behaviour in those
 * tasks, such as Flickr having no fixed album rows.
 */
package com.torsaria.dofcamera;

/**
 * This class contains a collection of Runnable's that provide feedback from the background upload services to the main thread
 *
 */
public class ServiceUploader
{	
	final WebuploaderActivity activity;
	
	/**
	 * Defaults to Facebook, but the constructor always overwrites it.
	 */
	protected PhotoService service = PhotoService.Facebook;
	
	public ServiceUploader(WebuploaderActivity activity, PhotoService service)
	{
		this.activity = activity;
		this.service = service;
	}
	
	public void showProgress()
	{
		activity.handler.post(new ProgressStartTask(this));
	}
	
	public void updateProgress(long progress, long total)
	{
		activity.handler.post(new ProgressUpdateTask(this, progress, total));
	}
	
	public void openAuthPage(String url)
	{
		activity.handler.post(new AuthPromptTask(this, url));
	}
	
	public void onAuthResult(boolean success)
	{
		activity.handler.post(new AuthResultTask(this, success));
	}
	
	public void onAlbumCreated(boolean success, String albumId)
	{
		activity.handler.post(new AlbumCreatedTask(this, success, albumId));
	}
	
	public void notifyIdle()
	{
		activity.handler.post(new EmptyTask(this));
	}
	
	public void onAlbumsLoaded(boolean success)
	{
		activity.handler.post(new AlbumListTask(this, success));
	}
	
	public void onUploadFinished(boolean success, String message)
	{
		activity.handler.post(new UploadResultTask(this, success));
	}
}
