/*
 * Static file helpers serve the cache: directory creation, byte file writes through a temporary
 * file, whole-file reads, line-based index I/O and recursive deletion. Failures are printed and
 * swallowed, so callers see null, an empty list or no effect instead of an exception.
 */
package com.dralanix.uniwebview;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyFile
{
	static public void MakeSureDir(String dir)
	{
		File file = new File(dir);
		if (file.exists() == false)
		{
			file.mkdirs();
		}
	}
	static public boolean IsFileExist(String path)
	{
		File file = new File(path);
		return file.exists();
	}
	// 覆写
	static public void WriteFile(String filePath, ByteArrayOutputStream stream)
	{
		File saveFile = new File(filePath + "_tmp");
		try
		{
			if (saveFile.exists())
			{
				saveFile.delete();
			}
			saveFile.createNewFile();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		try
		{
			try (FileOutputStream outputStream = new FileOutputStream(saveFile))
			{
				stream.writeTo(outputStream);
			}
			saveFile.renameTo(new File(filePath));
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Loads the whole file into memory; on a read error it returns null.
	 */
	static public ByteArrayOutputStream getFileStream(String fullName)
	{
		try
		{
			File file = new File(fullName);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			try (FileInputStream inputStream = new FileInputStream(file))
			{
				int len = -1;
				byte[] buf = new byte[1024];
				while ((len = inputStream.read(buf)) != -1)
				{
					stream.write(buf, 0, len);
				}
			}
			return stream;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
		
	/**
	 * Appends the line with a '\n' ending, opening the file in append mode on each call.
	 */
	static public void AddLine(String infoFilePath, String line)
	{
		try
		{
			try (FileWriter writer = new FileWriter(infoFilePath, true))
			{
				writer.append(line);
				writer.append('\n');
				writer.flush();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the whole file, writing each entry followed by '\n'.
	 */
	static public void WriteAllLines(String infoFilePath, List<String> lines)
	{
		try (FileWriter writer = new FileWriter(infoFilePath, false))
		{
			int sz = lines.size();
			for (int i = 0; i < sz; i++)
			{
				writer.append(lines.get(i));
				writer.append('\n');
			}
			writer.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Empty lines are skipped, and a missing or unreadable file yields an empty or partial list.
	 */
	static public List<String> ReadAllLines(String infoFilePath)
	{
		List<String> lines = new ArrayList<String>();
		try (BufferedReader br = new BufferedReader(new FileReader(infoFilePath)))
		{
			String line;
			while ((line = br.readLine()) != null)
			{
				if (!line.isEmpty())
				{
					lines.add(line);
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return lines;
	}
	/**
	 * Returns true whenever the file existed, whether or not the delete succeeded.
	 */
	public static boolean Del(String filePath)
	{
		File file = new File(filePath);
		if (file.exists())
		{
			file.delete();
			return true;
		}
		return false;
	}
	public static void DelDir(String dirName)
	{
		try
		{
			File directory = new File(dirName);
			if (directory.exists())
			{
				_deleteDirectory(directory);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Children are removed depth-first before the directory itself, since a directory must be
	 * empty before File.delete can remove it.
	 */
	private static void _deleteDirectory(File directory)
	{
		if (directory.isDirectory())
		{
			File[] files = directory.listFiles();
			if (files != null)
			{
				for (File file : files)
				{
					if (file.isDirectory())
					{
						_deleteDirectory(file);
					}
					else
					{
						file.delete();
					}
				}
			}
		}
		directory.delete();
	}
}
