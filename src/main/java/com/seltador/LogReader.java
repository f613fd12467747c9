package com.seltador;

/*
 * Local Log reader listener interface
 */
interface LogReader {
	public void log(Object o);
}
