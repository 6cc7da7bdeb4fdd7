package stec.iws;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import stec.lang.DString;

/**
 * String key/value settings from 'key=value' lines or an '&'-separated string. With
 * caseInsensitive, put, load and every lookup lowercase the key, so stored keys must be lowercase
 * to be found.
 */
public class Config {

   private static final String COPYRIGHT = "Copyright (c) 1998-2002 Example Software. All rights reserved.";

   String fileName;
   Hashtable properties;
   private boolean caseInsensitive;

   public Config() {

      this(new Hashtable(),false);
   }

   public Config(boolean caseInsensitive) {

      this(new Hashtable(),caseInsensitive);
   }

   public Config(Hashtable properties) {

      this(properties,false);
   }

   public Config(Hashtable properties,boolean caseInsensitive) {

      this.properties = properties;
      this.caseInsensitive = caseInsensitive;
   }

   public Config(String config) {

      this(config,false);
   }

   public Config(String config,boolean caseInsensitive) {

      // Keys parsed from this string are stored as given, not lowercased, even when
      // caseInsensitive is true.
      this(parse(config),caseInsensitive);
   }

   private final static Hashtable parse(String config) {

      Hashtable properties = new Hashtable();
      // Only the first '=' splits key from value: ' c = x=y ' gives key 'c' and value 'x=y'. A
      // property without '=' gets an empty value, and a repeated key keeps the last one.
      for (int i=0, count=DString.dcount(config,'&'); i<count; i++) {
         String property = DString.extract(config,'&',i);
         String key,value;
         int index = property.indexOf('=');
         if (index == -1) {
            key = property.trim();
            value = "";
         }
         else {
            key = property.substring(0,index).trim();
            value = property.substring(index+1).trim();
         }
         properties.put(key,value);
      }
      return properties;
   }

   /**
    * Skips blank lines and lines starting with '#'; a line without '=' is a key with an empty
    * value. The file name is kept for error messages.
    */
   public void load(String fileName) throws IOException {

      IOHandler source = IOManager.getHandler(iws.getBaseDirectory(),fileName);
      if (!source.exists()) {
         throw new FileNotFoundException(iws.localStrings.getLocalString("err.file_was_not_found",fileName));
      }
      BufferedReader in = new BufferedReader(new InputStreamReader(source.getInputStream()));
      try {
         this.fileName = fileName;
         for (String line; (line=in.readLine()) != null; ) {
            line = line.trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
               continue;
            }
            String key,value;
            int index = line.indexOf('=');
            if (index == -1) {
               key = line;
               value = "";
            }
            else {
               key = line.substring(0,index).trim();
               value = line.substring(index+1).trim();
            }
            if (caseInsensitive) {
               key = key.toLowerCase();
            }
            properties.put(key,value);
         }
      }
      finally {
         in.close();
      }
   }

   /**
    * Fails unless the file already exists under the base directory. Entries come out in Hashtable
    * order, and comments from the loaded file are not written back.
    */
   public void save(String fileName) throws IOException {

      File file = new File(iws.getBaseDirectory(),fileName);
      if (!file.exists()) {
         throw new FileNotFoundException(iws.localStrings.getLocalString("err.file_was_not_found",fileName));
      }
      PrintWriter out = new PrintWriter(new FileWriter(file));
      try {
         this.fileName = fileName;
         for (Enumeration e=properties.keys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            String value = (String)properties.get(key);
            out.print(key);
            out.print('=');
            out.println(value);
         }
      }
      finally {
         out.close();
      }
   }

   public void put(String key,String value) {

      if (caseInsensitive) {
         key = key.toLowerCase();
      }
      properties.put(key,value);
   }

   public void putInt(String key,int value) {

      if (caseInsensitive) {
         key = key.toLowerCase();
      }
      properties.put(key,String.valueOf(value));
   }

   public void putLong(String key,long value) {

      if (caseInsensitive) {
         key = key.toLowerCase();
      }
      properties.put(key,String.valueOf(value));
   }

   public void putBoolean(String key,boolean value) {

      if (caseInsensitive) {
         key = key.toLowerCase();
      }
      properties.put(key,value ? "y" : "n");
   }

   /**
    * An empty value counts as absent, here and in the numeric getters.
    */
   public String get(String key) {

      if (caseInsensitive) {
         key = key.toLowerCase();
      }
      Object value = properties.get(key);
      if (value == null) {
         return null;
      }
      else if (((String)value).length() == 0) {
         return null;
      }
      else {
         return (String)value;
      }
   }

   public String get(String key,String defValue) {

      if (caseInsensitive) {
         key = key.toLowerCase();
      }
      Object value = properties.get(key);
      if (value == null) {
         return defValue;
      }
      else if (((String)value).length() == 0) {
         return defValue;
      }
      else {
         return (String)value;
      }
   }

   /**
    * Absent or empty gives Constants.ERROR (-1), which looks the same as a stored -1. A
    * non-numeric value throws with the file name, key and value in the message.
    */
   public int getInt(String key) throws NumberFormatException {

      if (caseInsensitive) {
         key = key.toLowerCase();
      }
      Object value = properties.get(key);
      if (value == null) {
         return Constants.ERROR;
      }
      else if (((String)value).length() == 0) {
         return Constants.ERROR;
      }
      try {
         return Integer.parseInt((String)value);
      }
      catch (NumberFormatException e) {
         throw new NumberFormatException(iws.localStrings.getLocalString("err.config_must_be_numeric",fileName,key,(String)value));
      }
   }

   public int getInt(String key,int defValue) throws NumberFormatException {

      if (caseInsensitive) {
         key = key.toLowerCase();
      }
      Object value = properties.get(key);
      if (value == null) {
         return defValue;
      }
      else if (((String)value).length() == 0) {
         return defValue;
      }
      try {
         return Integer.parseInt((String)value);
      }
      catch (NumberFormatException e) {
         throw new NumberFormatException(iws.localStrings.getLocalString("err.config_must_be_numeric",fileName,key,(String)value));
      }
   }

   public long getLong(String key) throws NumberFormatException {

      if (caseInsensitive) {
         key = key.toLowerCase();
      }
      Object value = properties.get(key);
      if (value == null) {
         return Constants.ERROR;
      }
      else if (((String)value).length() == 0) {
         return Constants.ERROR;
      }
      try {
         return Long.parseLong((String)value);
      }
      catch (NumberFormatException e) {
         throw new NumberFormatException(iws.localStrings.getLocalString("err.config_must_be_numeric",fileName,key,(String)value));
      }
   }

   public long getLong(String key,long defValue) throws NumberFormatException {

      if (caseInsensitive) {
         key = key.toLowerCase();
      }
      Object value = properties.get(key);
      if (value == null) {
         return defValue;
      }
      else if (((String)value).length() == 0) {
         return defValue;
      }
      try {
         return Long.parseLong((String)value);
      }
      catch (NumberFormatException e) {
         throw new NumberFormatException(iws.localStrings.getLocalString("err.config_must_be_numeric",fileName,key,(String)value));
      }
   }

   /**
    * Only 'y', in any case, is true; 'true', 'yes', an empty value and a missing key all read as
    * false.
    */
   public boolean getBoolean(String key) {

      if (caseInsensitive) {
         key = key.toLowerCase();
      }
      Object value = properties.get(key);
      if (value == null) {
         return false;
      }
      else if (((String)value).equalsIgnoreCase("y")) {
         return true;
      }
      else {
         return false;
      }
   }

   /**
    * Only 'y' or 'n', in any case, override defValue; any other value, including empty, returns
    * defValue.
    */
   public boolean getBoolean(String key,boolean defValue) {

      if (caseInsensitive) {
         key = key.toLowerCase();
      }
      Object value = properties.get(key);
      if (value == null) {
         return defValue;
      }
      else if (((String)value).equalsIgnoreCase("y")) {
         return true;
      }
      else if (((String)value).equalsIgnoreCase("n")) {
         return false;
      }
      else {
         return defValue;
      }
   }

   public String remove(String key) {

      if (caseInsensitive) {
         key = key.toLowerCase();
      }
      Object value = properties.remove(key);
      if (value == null) {
         return null;
      }
      else {
         return (String)value;
      }
   }

   public boolean isCaseInsensitive() {

      return caseInsensitive;
   }

   /**
    * Keys as stored: lowercased only if they went through put or load in case-insensitive mode.
    */
   public Enumeration keys() {

      return properties.keys();
   }

   public int size() {

      return properties.size();
   }

   public boolean contains(String key) {

      if (caseInsensitive) {
         key = key.toLowerCase();
      }
      return properties.containsKey(key);
   }
}
