/*
 * Deletes the files in one directory whose names end with a given suffix, using the nested filter
 * on the directory listing and rebuilding each full path from the directory string.
 */
package com.common.helpers;

import java.io.File;
import java.io.FilenameFilter;

public class FileCleaner
{
	public void deleteFiles(final String dir, final String endWith)
	{
		final SuffixFilter suffixFilter = new SuffixFilter(endWith);
		final File fileDir = new File(dir);
		final String list[] = fileDir.list(suffixFilter);

		// list is null when the directory does not exist or cannot be read
		if(list == null || list.length == 0)
		{
			return;
		}
		for(final String element : list)
		{
			final StringBuffer buffer = new StringBuffer(dir);
			buffer.append(File.separator).append(element);
			final File f = new File(buffer.toString());
			f.delete();
		}
	}

	public class SuffixFilter implements FilenameFilter
	{

		public SuffixFilter(final String suffix)
		{
			this.suffix = suffix;
		}

		@Override
		public boolean accept(final File dir, final String name)
		{
			// The test is case-sensitive, so suffix ".tmp" matches "a.tmp" but not "a.TMP".
			return name.endsWith(suffix);
		}

		private String suffix;
	}
}
