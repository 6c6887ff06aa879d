/*
 * Package-visible data holder: an int type, two string arrays and bytes.
 */
package com.eldelor.util.encoders;

public class PEMStructure
{
    int			pemType;
    String[]	dekInfo;
    String[]	procType;
    byte[]		data;
}
