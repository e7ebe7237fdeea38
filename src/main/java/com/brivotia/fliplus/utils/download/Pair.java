package com.brivotia.fliplus.utils.download;

/**
 * A mutable pair: a request header keeps its name in first and has its value replaced in second.
 */
public class Pair<F, S> {

	public F first;

	public S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
