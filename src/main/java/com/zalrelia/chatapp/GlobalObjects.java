/*
 * Holds static input and output streams and a task counter at class level.
 */
package com.zalrelia.chatapp;

import java.io.InputStream;
import java.io.OutputStream;

public class GlobalObjects
{
	public static OutputStream	out;
	public static InputStream	in;
	
	public static int noOfAsyncTask = 0;
}
