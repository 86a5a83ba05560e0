package com.draderen.littilemixofflinealbums;

import java.io.File;

/**
 * A track brought into the offline cache: its cached file.
 */
final class ExpandedResult {

	final File file;

	ExpandedResult(File file) {
		this.file = file;
	}
}
