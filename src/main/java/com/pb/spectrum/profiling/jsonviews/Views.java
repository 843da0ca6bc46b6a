/*
 * Groups an empty nested TableView class; neither class declares any members.
 */
package com.pb.spectrum.profiling.jsonviews;

public class Views {

	public static class TableView {
	}
}
