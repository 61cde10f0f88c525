/*
 * Accepts every directory, so folders stay browsable, and any file whose upper-cased name ends
 * with one of the import activity's supported extensions.
 */
package com.lanrato.loopr;

import java.io.File;
import java.io.FileFilter;

class ExtensionFileFilter implements FileFilter
{
	final ImportActivity importActivity;

	ExtensionFileFilter (ImportActivity importActivity)
	{
		this.importActivity = importActivity;
	}

	@Override
    public boolean accept(File file)
    {
        if (file.isDirectory()) return true;
        String s = file.getName().toUpperCase();
        for (String extension : importActivity.supportedExtensions)
        {
            if (s.endsWith(extension)) return true;
        }
        return false;
    }
}
