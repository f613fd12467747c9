package com.seltador;

import java.util.Enumeration;
import java.util.Random;
import java.util.ResourceBundle;

/*
 * Class to get a random key String from the keys of a .properties file
 */
class MM2 {
	private static boolean isInitilized=false;
	private static ResourceBundle myResources = null;

	/**
	 * 
	 * @return A String to represent the random key
	 */
	public String getRandomKey(){
		return getRandomResourceKey().substring(0, 5);
	}
	
	/**
	 * Get a random key string in the .properties file
	 * @return the random key String
	 */
	private String getRandomResourceKey()	{
		myResources =
			ResourceBundle.getBundle("mm2");
		Random generator = new Random();
		int i=0;
		int nodeIndex = generator.nextInt(6000);
		String key = null;
		Enumeration keyEnum = myResources.getKeys();
		while(keyEnum.hasMoreElements()){
			key = (String)keyEnum.nextElement();
			if (i++ >= nodeIndex)
				break;
		}
		return key.substring(0, 5);
	}
}
