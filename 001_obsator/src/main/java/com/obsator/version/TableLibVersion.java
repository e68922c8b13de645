package com.obsator.version;

import com.obsator.core.startup.AppInitializer;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The Class TableLibVersion.
 */
public final class TableLibVersion
{

	/** The Constant VERSION. */
	private static final String VERSION = "4.0.26";

	/** The Constant releaseDate. */
	private final static Date releaseDate = new GregorianCalendar(2012, 8, 3)
			.getTime();

	/**
	 * Instantiates a new table lib version.
	 */
	private TableLibVersion()
	{
		AppInitializer.initialize();
	}

	/**
	 * Gets the version.
	 * 
	 * @return the version
	 */

	public final static String getVersion()
	{
		return VERSION;
	}

	/**
	 * Gets the version date.
	 * 
	 * @return the version date
	 */

	public final static Date getVersionDate()
	{
		// GregorianCalendar counts months from zero, so the month argument 8 used to build
		// releaseDate is the ninth month of the year.
		return releaseDate;
	}
}
