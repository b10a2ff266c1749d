/*
 * Timer task that only sets its owner's frameTick flag when it fires.
 */
package be.landavik.advm;

import java.util.TimerTask;

class TimeoutTask extends TimerTask
{
	final AdvmRunner	owner;
	TimeoutTask(AdvmRunner owner)
	{
		super();
		this.owner = owner;
	}
	// タイマー満了時にフラグを立てる
	@Override
	public void run()
	{
		owner.frameTick = true;
	}
}
