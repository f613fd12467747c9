package com.seltador;

/*
 * Custom internal default log reader
 */
class MyLogReader implements LogReader {	
	public void log(Object i) {
		System.out.println("MyLogReader: "+i.toString());
	}
}
