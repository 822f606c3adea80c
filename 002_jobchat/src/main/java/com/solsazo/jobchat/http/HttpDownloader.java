package com.solsazo.jobchat.http;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader
{
	private URL url = null;

	/**
	 * Downloads the text at the given URL.
	 *
	 * @param urlStr
	 * @return the text with its line breaks removed, or null when the download fails
	 */
	public String download(String urlStr)
	{
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader reader = null;
		try
		{
			url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url
					.openConnection();
			reader = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));
			// readLine strips line breaks, so lines are joined with nothing between them.
			while ((line = reader.readLine()) != null)
			{
				sb.append(line);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		} finally
		{
			try
			{
				reader.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Downloads the file at the given URL into path/fileName.
	 *
	 * @param urlStr
	 * @param fileName
	 * @return -1 error 0 success 1 exist
	 */
	public int downFile(String urlStr, String path, String fileName)
	{
		InputStream inputStream = null;
		File file = null;
		try
		{
			FileUtils fileUtils = new FileUtils(path);
			// An existing file is never overwritten; it is reported as existing. A failed copy
			// leaves no file behind.
			if (fileUtils.isFileExist(fileName))
			{
				return 1;
			} else
			{
				inputStream = getInputStreamFromUrl(urlStr);
				// The file name is joined to path, the same directory the existence check used.
				file = fileUtils.write2StorageFromInput(path, fileName,
						inputStream);
				// Null means the file could not be created or the copy failed.
				if (file == null)
				{
					return -1;
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		} finally
		{
			try
			{
				inputStream.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Opens a GET connection to the URL and returns its input stream.
	 *
	 * @param urlStr
	 * @return InputStream
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public InputStream getInputStreamFromUrl(String urlStr) throws MalformedURLException, IOException
	{
		url = new URL(urlStr);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		urlConn.setRequestMethod("GET");
		// 5000 ms limits connecting only; no read timeout is set.
		urlConn.setConnectTimeout(5000);
		return urlConn.getInputStream();
	}
}
