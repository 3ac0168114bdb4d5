package com.torsaria.dofcamera;

/**
 * This class contains a message that does nothing but can be used in a message queue
 *
 */
class EmptyTask implements Runnable
{	
	final ServiceUploader owner;
	
	EmptyTask(ServiceUploader owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Does nothing when run; it only takes a place in the handler queue.
	 */
	public void run()
	{
	}
}
