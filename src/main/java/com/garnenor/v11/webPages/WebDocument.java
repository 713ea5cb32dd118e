package com.garnenor.v11.webPages;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class WebDocument {
	
	private static final String GARNENOR_SETCONFIG_FILE = "GARNENOR.xml";

	/**
	 * This method is used to persist the file content
	 * 
	 * @param context
	 *            Application context
	 * @param fileName
	 *            file name which need to persist
	 * @param content
	 *            file content which need to persist
	 * @return full path of persisted file
	 * @throws IOException
	 * @throws NullPointerException
	 */
	public static String persistSecurely(Context context, String fileName,
			String content) throws IOException, NullPointerException {
		String encryptedString = encrypt(content);
		// MODE_APPEND adds to any existing file of this name rather than replacing it, and creates
		// the file if absent. The name must be a bare file name, because openFileOutput rejects
		// path separators.
		FileOutputStream fos = context.openFileOutput(fileName,
				Context.MODE_APPEND);

		fos.write(encryptedString.getBytes());
		fos.close();
		// The returned path is the files directory joined with the name, the same form that
		// returnFilePath(context, fileName) builds.
		return (context.getFilesDir() + "/" + fileName);
	}

	/**
	 * Deleting all the files from app.
	 * 
	 * @param context
	 *            context of application from where data need to delete
	 */
	public static void deleteAllFiles(Context context) {
		try {
			String[] files = context.fileList();

			String filePath = context.getFilesDir().getAbsolutePath();
			for (String fileName : files) {
				File file = new File(filePath + "/" + fileName);
				boolean deleteStatus = file.delete();
				// Every file is tried and logged with its delete result, so a false result does
				// not stop the loop.
				LogEvents.logAppExecution(context, "Deleting File: "+filePath + "/" + fileName+" : "+deleteStatus);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Placeholder for encryption; returns the content unchanged.
	 * 
	 * @param content
	 *            file content which need to persist
	 * @return the content as given
	 */
	private static String encrypt(String content) {
		return content;
	}

	/**
	 * @param context
	 *            Application context
	 * @param fname
	 *            file name which need to persist
	 * @param content
	 *            file content which need to persist
	 * @return full path of persisted file
	 */
	public static String persistWebPage(Context context, String fname,
			String content) throws IOException, NullPointerException {
		String encryptedContent = encrypt(content);

		FileOutputStream fos = context.openFileOutput(fname,
				Context.MODE_APPEND);

		fos.write(encryptedContent.getBytes());
		fos.close();

		return (context.getFilesDir() + "/" + fname);
	}

	/**
	 * Returns the path of the config xml file.
	 * 
	 * @param context
	 * @return File path of xml file as string
	 */
	public static String returnFilePath(Context context){
		String filePath = context.getFilesDir()+"/"+GARNENOR_SETCONFIG_FILE;
		return filePath; 
	}
	
	/**
	 * Returns the path of the given file in the app's files directory.
	 * 
	 * @param context
	 * @param fileName
	 * @return File path as string
	 */
	public static String returnFilePath(Context context, String fileName){
		String filePath = context.getFilesDir()+"/"+ fileName;
		return filePath; 
	}
	
	/**
	 * Returns the path of the encrypted version of the given file.
	 * 
	 * @param context
	 * @param fileName
	 * @return File path as string
	 */
	public static String returnEncryptedFilePath(Context context, String fileName){
		// The prefix is glued to the name without a separator, so "a.xml" maps to "<files
		// dir>/Encrypteda.xml".
		String filePath = context.getFilesDir()+"/Encrypted"+fileName;
		return filePath; 
	}
	
	/**
	 * Reads the encrypted file line by line, Base64-decodes each line and
	 * writes the result to the plain file.
	 * 
	 * @param context
	 * @param fileName
	 */
	public static void storeAsDecryptedFile(Context context, String fileName) {
		String filePath = WebDocument.returnEncryptedFilePath(context, fileName);
		String absoluteFilePath = WebDocument.returnFilePath(context, fileName);
		try {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(filePath)));
			// The false flag truncates any existing plain file before the decoded data is written.
			FileWriter fileWriter = new FileWriter(absoluteFilePath,false);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			new FileOutputStream(absoluteFilePath).close();
			new FileInputStream(filePath).close();
			
			String readString;
			String writeString;
			// readLine drops line endings and the decoded chunks are written back to back. Each
			// line is decoded on its own, so every line must be a complete Base64 block. A
			// malformed line throws IllegalArgumentException, which the IOException handler does
			// not catch.
			while ((readString = bufferedReader.readLine()) != null) {
				// decode readString
				byte[] bytes = Base64.decode(readString.getBytes(), Base64.DEFAULT);
				writeString = new String(bytes);
				bufferedWriter.write(writeString);
			}
			bufferedReader.close();
			bufferedWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method is used to delete all file from device that are store in both encrypted form and 
	 * non-encrypted form.
	 * @param fileName
	 * 		
	 * @param context
	 * @return
	 * 		true if both file deleted
	 */
	public static boolean deleteAllFileVersions(Context context, String fileName) {
		boolean nonEncryptedFileDeleted = false;
		boolean encryptedFileDeleted = false;
		
		//Delete non-encrypted file
		String filePath= returnFilePath(context, fileName);
		File file = new File(filePath);
		if (file.exists()) 
			nonEncryptedFileDeleted = file.delete();
			
		//Delete encrypted file
		filePath = returnEncryptedFilePath(context,fileName);
		File encryptedFile = new File (filePath);
		if(encryptedFile.exists())
			encryptedFileDeleted = encryptedFile.delete();
		
		// This returns true only when both versions existed and were deleted. If either file is
		// missing, the result is false.
		return (nonEncryptedFileDeleted && encryptedFileDeleted);
		}

	/**
	 * Delete signature file if not need
	 */
	public static void deleteSignatureFile(Context context){
		
		File file = new File(returnFilePath(context, "SignatureFile.xml"));
			if (file.exists()) {
				file.delete();
			}
	}
	

	public static boolean isDecryptedFilePresent(Context context,
			String decryptedFileName) {
		boolean isPresent = false;
		String[] filesList = context.fileList();
		for (String fileName : filesList) {
			// The name match ignores case.
			if(decryptedFileName.equalsIgnoreCase(fileName)){
				isPresent = true;
				break;
			}
		}
		return isPresent;
	}
}
