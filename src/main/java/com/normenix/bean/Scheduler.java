package com.normenix.bean;

/**
	<B>Scheduler interface</B>
	
	<P>The <CODE>Scheduler</CODE> interface is implemented by all
	classes which can be scheduled to run regularly
*/

public interface Scheduler {
	
	/**
		Start this scheduler so that it will run regularly
	*/
	
	public void start();
}
