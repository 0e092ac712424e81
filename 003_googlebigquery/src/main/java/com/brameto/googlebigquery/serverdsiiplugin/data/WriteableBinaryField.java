/*
 * Write handle for a byte-array field, returned by SerializerBuilder.addBinaryField.
 */
package com.brameto.googlebigquery.serverdsiiplugin.data;

public interface WriteableBinaryField
{
	void setBinary(byte[] data);
}
