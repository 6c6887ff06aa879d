package com.eldelor;

/**
 * Log output of the library: everything goes to standard output.
 */
public class KCaseLogging
{
	public static boolean isEldelorDebug = false;

	public static void print(String message)
	{
		System.out.print(message);
	}

	public static void print(Throwable e)
	{
		e.printStackTrace(System.out);
	}

	public static void println(String message)
	{
		System.out.println(message);
	}

	public static void println(Object message)
	{
		System.out.println(message);
	}
}
