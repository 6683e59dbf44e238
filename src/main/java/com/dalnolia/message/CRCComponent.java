/*
 * Holds the fields of one checked message (its text, length, hash value, a pass flag and a push
 * message) behind plain getters and setters. A static helper turns raw bytes into an MD5 hex
 * string. The pass flag starts false and changes only through its setter; nothing here compares a
 * stored hash with a computed one.
 */
package com.dalnolia.message;

import java.security.MessageDigest;

public class CRCComponent {
	
	private String crcMessage;
	private boolean isCRCTestPassed = false;
	private int messageLength;
	private String messageHashValue;
	private String boPushMessage;

	/**
	 * @return the crcMessage
	 */
	public String getCrcMessage() {
		return crcMessage;
	}
	
	/**
	 * @param crcMessage
	 */
	public void setCrcMessage(String crcMessage) {
		this.crcMessage = crcMessage;
	}
	
	/**
	 * @return boolean
	 */
	public boolean isCRCTestPassed() {
		return isCRCTestPassed;
	}
	
	/**
	 * @param isCRCTestPassed 
	 */	
	public void setCRCTestPassed(boolean isCRCTestPassed) {
		this.isCRCTestPassed = isCRCTestPassed;
	}	
	
	/**
	 * @return the boPushMessage
	 */
	public String getBoPushMessage() {
		return boPushMessage;
	}
	
	/**
	 * @param boPushMessage
	 */
	public void setBoPushMessage(String boPushMessage) {
		this.boPushMessage = boPushMessage;
	}
	
	/**
	 * Gets the MessageLength of this CRC message.
	 * @return int
	 */
	public int getMessageLength() {
		return messageLength;
	}
	
	/**
	 * Sets the MessageLength of this CRC message.
	 * @param length
	 */
	public void setMessageLength(int length) {
		this.messageLength = length;
	}
	
	/**
	 * @return the MessageHashValue
	 */
	public String getMessageHashValue() {
		return messageHashValue;
	}
	/**
	 * @param messageHashValue the messageHashValue to set
	 */
	public void setMessageHashValue(String messageHashValue) {
		this.messageHashValue = messageHashValue;
	}
	
	
	/**
	 * Returns the 32-character lowercase hex form of the MD5 digest, or null if any step throws,
	 * since the empty catch leaves hashCode unset.
	 */
	public static String computeHashCode(byte[] bytes) {
		String hashCode = null;
		
	    try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
		    byte[] mdbytes = new byte[digest.getDigestLength()];
	        
            digest.reset();
            digest.update(bytes);
            mdbytes = digest.digest();

            StringBuffer sb = new StringBuffer(mdbytes.length*2);
            for (int j=0;j<mdbytes.length;j++) {
                // Masking to 0..255 keeps a negative byte such as -1 from printing as ffffffff; it
                // gives ff instead.
                int tmp =  mdbytes[j] & 0xFF;
                // Values below 16 get a leading zero so every byte takes two digits, e.g. 10
                // becomes 0a, not a.
                if (tmp < 0x10) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(tmp));
            }
            hashCode = sb.toString();
            
		} catch (Exception e) {
		}	
		
	    return hashCode;    
	}
	
}
