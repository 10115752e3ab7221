/*
 * Splits an http or https URL into a site part, a page name and query parameters, which Parameters
 * stores as name/value pairs for case-insensitive lookup. For a URL ending in
 * /dir/page.aspx?a=1&b, the site runs up to and including /dir/, the page is page, a maps to 1 and
 * b maps to an empty string. Any other input, or one with no '.' after the last slash, leaves
 * every part empty.
 */
package com.welnera.manager;

import java.util.ArrayList;
import java.util.List;

public class dsURL
{
	private String mSite = "";
	private String mPage = "";	
	public Parameters params = new Parameters();
	
	public dsURL(String url)
	{
		if(url.startsWith("http://") || url.startsWith("https://"))
		{
			// The last slash before the query, which may hold slashes of its own
			int i = url.split("\\?")[0].lastIndexOf('/');
			int pageStart = i + 1;
			int siteEnd = i + 1;

			int pageEnd = url.indexOf('.', pageStart);
			
			if(pageEnd > pageStart)
			{
				mPage = url.substring(pageStart, pageEnd);
		        mSite = url.substring(0, siteEnd);			
				// indexOf returns -1 when there is no '?', so paramStart is 0 and the query step
				// is skipped.
				int paramStart = url.indexOf('?', siteEnd) + 1;

		        if(paramStart > 0) params.setParamameters(url.substring(paramStart));
			}
	        
		}
	}
	
	public String getSite()
	{
		return mSite;
	}

	public String getPage()
	{
		return mPage;
	}
	
	public class Parameters
	{
		private List<ParamsItem> mParamList = new ArrayList<ParamsItem>();
		
		private void setParamameters(String strParams)
		{
			String[] paramsArr = strParams.split("&");

			for(int i = 0; i < paramsArr.length; i++)
			{
				int separator = paramsArr[i].indexOf('=');
				String name;
				String value;

				// A parameter without '=' has an empty value
				if(separator < 0)
				{
					name = paramsArr[i];
					value = "";
				}

				else
				{
					name = paramsArr[i].substring(0, separator);
					value = paramsArr[i].substring(separator + 1);
				}

				mParamList.add(new ParamsItem(name, value));
			}			
		}
		
		/**
		 * Returns the value of the first matching name, or an empty string when none matches.
		 */
		public String get(String name)
		{
			String value = "";
			ParamsItem param;
			
			for(int i = 0; i < mParamList.size(); i++)
			{
				param = mParamList.get(i);
				if(name.equalsIgnoreCase(param.getName()))
				{
					value = param.getValue();
					break;
				}
			}
			
			return value;
		}
		
		private class ParamsItem
		{
			private String mName;
			private String mValue;
			
			public ParamsItem(String name, String value)
			{
				mName = name;
				mValue = value;
			}
			
			public String getName()
			{
				return mName;
			}
			
			public String getValue()
			{
				return mValue;
			}
		}
	}
}
