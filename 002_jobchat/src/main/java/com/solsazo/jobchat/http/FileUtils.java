package com.solsazo.jobchat.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class FileUtils
{
	private String FILEPATH;

	/**
	 * 返回工作目录
	 * @return working directory
	 */
	public String getSDPATH()
	{
		return this.FILEPATH;
	}

	/**
	 * 设置工作目录
	 * @param path
	 */
	public FileUtils(String path)
	{
		FILEPATH = path;
	}

	/**
	 * 创建文件
	 *
	 * @param fileName
	 * @return File
	 * @throws IOException
	 */
	public File creatFile(String fileName) throws IOException
	{
		// The name is used as given, not joined to the working directory, so callers pass the full
		// path.
		File file = new File(fileName);
		file.createNewFile();
		return file;
	}

	/**
	 * 创建工作目录
	 *
	 * @return File
	 */
	public File creatDir()
	{
		File dir = new File(FILEPATH);
		try
		{
			// A false return from mkdirs, such as when the directory already exists, is not
			// checked.
			dir.mkdirs();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return dir;
	}
	
	/**
	 * 判断工作目录下的文件是否存在
	 *
	 * @param fileName
	 * @return true exist false else
	 */
	public boolean isFileExist(String fileName)
	{
		// Only this check joins the name to the working directory with a slash.
		File file = new File(FILEPATH + "/" + fileName);
		return file.exists();
	}
	
	/**
	 * 将一个InputStream里面的数据写入到文件中
	 *
	 * @param input
	 *            来自网络或者其他源头的输入流
	 * @return file created 
	 * 
	 */
	public File write2StorageFromInput(String directory, String fileName,InputStream input)
	{
		File file = null;
		OutputStream output = null;
		try
		{
			creatDir();
			// The file lands under the directory argument, which can differ from the working
			// directory made just above.
			file = creatFile(directory + "/" + fileName);
			output = new FileOutputStream(file);
			byte buffer[] = new byte[4 * 1024];
			while (true)
			{
				// read returns up to 4096 bytes per call, or -1 at end of stream.
				int len = input.read(buffer);
				if (len == -1)
				{
					break;
				}
				output.write(buffer, 0, len);
			}
			output.flush();
		} catch (Exception e)
		{
			// On failure the partly written file is deleted and null is returned.
			e.printStackTrace();
			if (file != null)
			{
				file.delete();
				file = null;
			}
		} finally
		{
			try
			{
				output.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return file;
	}
}
