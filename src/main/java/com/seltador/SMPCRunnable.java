package com.seltador;

/*
 * Class to run internal processes.
 */
public class SMPCRunnable implements Runnable
{	
	String m_args;
	
	public SMPCRunnable()
	{
		
	}

	public SMPCRunnable(String args)
	{
		m_args=args;		
	}

	public void run(String s)
	{
		setArgs(s);
		run();	
	}
	
	public void setArgs(String args){
		m_args = args;
	}
	
	public String getArgs(){
		return m_args;
	}
	
	public void run()  {
		// To be over ridden by child classes
	}
}
