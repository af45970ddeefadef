package com.telvivik.inc.utils;

import com.telvivik.inc.application.AppConfig;
import com.telvivik.inc.application.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * The dealer list: an Excel 97-2003 file beside the app server's action address.
 */
public class HttpUtils {

	private static File dealerFile() {
		return new File(MyApplication.getInstance().getFilesDir(), "dealer.xls");
	}

	/**
	 * Saves the server's dealer list; keeps the saved one when the server refuses or cannot be
	 * reached.
	 */
	public static void downloadFile() {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(new URL(AppConfig.getServerUrl()), "dealer.xls");
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			File part = new File(dealerFile().getPath() + ".part");
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			part.renameTo(dealerFile());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The cells of the saved list's first sheet as text; empty when there is no readable list.
	 */
	public static List<String> readFromXLS2003() {
		List<String> cells = new ArrayList<String>();
		File file = dealerFile();
		if (!file.exists()) {
			return cells;
		}
		Workbook workbook = null;
		try {
			workbook = Workbook.getWorkbook(file);
			Sheet sheet = workbook.getSheet(0);
			for (int row = 0; row < sheet.getRows(); row++) {
				for (Cell cell : sheet.getRow(row)) {
					cells.add(cell.getContents());
				}
			}
		} catch (Exception e) {
			cells.clear();
		} finally {
			if (workbook != null) {
				workbook.close();
			}
		}
		return cells;
	}
}
