/*
 * Turns an object into a string and back through Java serialization, mapping each byte to one
 * ISO8859-1 char so the bytes come back unchanged; both directions catch every exception and
 * return null.
 */
package com.fennovik.kfit.bank.common.serialize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象序列化：Java对象序列化后的字节以ISO8859-1字符串（一个字节一个字符）传递
 */
public class Serializer {
	
	//---------------------------------
	/**
	 * 序列化
	 * @param object 对象
	 * @return ISO8859-1字符串，失败时返回null
	 */
	public static String serialize(Object object) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
			// Closing flushes the stream's buffered block data; toByteArray before this could miss
			// bytes.
			oos.close();
			return new String(bos.toByteArray(), "ISO8859-1");
		} catch (Exception e) {
			return null;
		}
	}
	
	//---------------------------------
	/**
	 * 反序列化
	 * @param objectStr serialize返回的字符串
	 * @return 对象，不是序列化对象时返回null
	 */
	public static Object deSerialize(String objectStr) {
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(objectStr.getBytes("ISO8859-1")));
			return ois.readObject();
		} catch (Exception e) {
			return null;
		}
	}
}
