/*
 * Reads a raw resource into one string, appending CRLF after each line, so non-empty text always
 * ends with a line break. A missing resource returns an empty string, while a read error keeps
 * whatever lines were read before it failed.
 */
package com.quaratia.film.fuji.camera.render;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

  public static String readTextFromRaw(Context context, int rawId) {
    String result = "";
    StringBuilder body = new StringBuilder();
    BufferedReader bufferedReader = null;
    try {
      InputStream inputStream = context.getResources().openRawResource(rawId);
      bufferedReader = new BufferedReader(
          new InputStreamReader(inputStream));
      String nextLine;

      while ((nextLine = bufferedReader.readLine()) != null) {
        body.append(nextLine).append("\r\n");
      }

    } catch (IOException e) {
      e.printStackTrace();
    } catch (Resources.NotFoundException nfe) {
      nfe.printStackTrace();
      return result;
    } finally {
      try {
        // The reader is still null when openRawResource throws, so the close is guarded.
        if (bufferedReader != null) bufferedReader.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    result = body.toString();

    return result;
  }
}
