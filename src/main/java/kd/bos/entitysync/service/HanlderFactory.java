/*
 * Returns one shared EntranceHandler instance, created when the class loads.
 */
package kd.bos.entitysync.service;

/**
 *  处理器工厂
 */
public class HanlderFactory {
	
	private static Hanlder hanlder = new EntranceHandler();
	
	public static Hanlder getHandler() {
		return hanlder;
	}

}
