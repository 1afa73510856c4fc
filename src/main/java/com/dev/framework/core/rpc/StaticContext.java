/*
 * Records which classes act as RPC consumers and which act as providers in two static lists. The
 * lists are filled by the static add methods or by the instance setters, which load classes by
 * name. Because the lists are static, every instance and caller shares them, and the side checks
 * answer from whatever has been registered so far.
 */
package com.dev.framework.core.rpc;

import com.dev.framework.core.annotation.FileGateway;

import java.util.ArrayList;
import java.util.List;

@FileGateway
public class StaticContext {
	/**
	 * Duplicates are kept, and contains compares entries by Class equality.
	 */
	private static List<Class<?>> consumerList = new ArrayList<Class<?>>();
	
	private static  List<Class<?>> providerList = new ArrayList<Class<?>>();
	
	public static void addConsumer(Class<?> beanClass ){
		consumerList.add(beanClass);
	}
	
	public static void addProvider(Class<?> beanClass ){
		providerList.add(beanClass);
	}
	
	
	public static boolean isConsumerSide(Class<?> beanClass ){
		return consumerList.contains(beanClass);
	}
	
	public static boolean isProviderSide(Class<?> beanClass ){
		return  providerList.contains(beanClass);
	}
	/**
	 * Appends to the shared list instead of replacing it. A name that Class.forName cannot load is
	 * rethrown as RuntimeException, and names earlier in the list stay registered.
	 */
	public void setConsumerList(List<String> list){
		if(list != null){
			try {
				for(String str : list){
					Class<?> cls = Class.forName(str);
					consumerList.add(cls);
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
	}
	
	public void setProviderList(List<String> list){
		if(list != null){
			try {
				for(String str : list){
					Class<?> cls = Class.forName(str);
					providerList.add(cls);
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
	}
	
	
}
