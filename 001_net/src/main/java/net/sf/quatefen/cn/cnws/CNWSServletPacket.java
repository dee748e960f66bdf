/*
 * Serializable message pairing a target account name with payload bytes to forward.
 */
package net.sf.quatefen.cn.cnws;

import java.io.Serializable;

public class CNWSServletPacket implements Serializable{
	private final static long serialVersionUID =1;
	String account;
	byte data[];
}
