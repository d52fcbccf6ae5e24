/*
 * Stand-in for the IGAWorks ADBrix tracer SDK's ADBrixManager: no tracking server is called; the events
 * it is given are kept in order in firstTimeExperiences and buys.
 */
package com.igaworks.adbrixtracersdk.interfaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ADBrixManager {
	public static final List<String> firstTimeExperiences = Collections.synchronizedList(new ArrayList<String>());
	public static final List<String> buys = Collections.synchronizedList(new ArrayList<String>());

	public static void firstTimeExperience(String name) {
		firstTimeExperiences.add(name);
	}

	public static void buy(String name) {
		buys.add(name);
	}
}
