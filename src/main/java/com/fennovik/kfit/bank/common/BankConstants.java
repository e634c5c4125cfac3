/*
 * Loads the classpath resource /bank.properties once into a lazily created shared instance and
 * serves its values, turning each one from ISO-8859-1 characters back into GBK text.
 */
package com.fennovik.kfit.bank.common;

import java.io.InputStream;
import java.util.Properties;

public class BankConstants {
	//---------------------------------
	private static BankConstants bc = null;
	
	Properties prop = null;
	
	//---------------------------------
	public BankConstants() {
		if (prop == null){
			prop = new Properties();
			
			loadProperty();		
		}
	}
	
	//---------------------------------
	/**
	 * 实例化
	 * @return
	 */
	public static synchronized BankConstants getInstance(){
		if (bc == null){
			bc = new BankConstants();
		}
		
		return bc;
	}
	
	/**
	 * 获取配置信息
	 * @param key
	 * @return
	 */
	public String getProperty(String key) {
		String value = prop.getProperty(key);
		// A missing key is logged and answered with an empty string rather than null.
		if (value == null) {
			System.out.println(key + "在配置文件中未找到配置" + key); //$NON-NLS-1$ //$NON-NLS-2$
			value = ""; //$NON-NLS-1$
		}
		return encode(value) ;
	}
	
	/**
	 * 检查是否存在此key值
	 * @param key
	 * @return
	 */
	public boolean checkProperty(String key){		
		return prop.containsKey(key);		
	}

	/**
	 * 读取配置文件
	 */
	public void loadProperty() {
		try (InputStream fs = getClass().getResourceAsStream("/bank.properties")) {
			 prop.load(fs);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * 将配置文件中的中文文本转码
	 * @param str
	 * @return
	 */
	private String encode(String str) {
		try {
			// Properties.load reads bytes as ISO-8859-1, so re-encoding with that charset recovers
			// the raw file bytes, which are then decoded as GBK.
			return new String(str.getBytes("ISO8859-1"), "GBK"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
		}
		return null;
	}
}
