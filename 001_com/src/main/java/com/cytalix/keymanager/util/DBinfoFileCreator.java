/*
 * Writes database connection settings as id=, pw=, db=, ip= and port= lines to the file at
 * KeymanagerApplication.DBINFOFILE_PATH, replacing earlier content.
 */
package com.cytalix.keymanager.util;

import com.cytalix.keymanager.KeymanagerApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class DBinfoFileCreator 
{
	public void create(String id,String pw,String db,String ip,String port) throws Exception
	{
        File file = new File(KeymanagerApplication.DBINFOFILE_PATH);
        if (!file.exists()) 
        {
            file.createNewFile();
        }
		
		
        // FileWriter without append truncates the file; values are written verbatim, so a newline
        // inside one splits it.
        FileWriter fw = new FileWriter(file);
        BufferedWriter writer = new BufferedWriter(fw); 
        writer.write("id="+id + "\n"); 
        writer.write("pw="+pw + "\n"); 
        writer.write("db="+db + "\n"); 
        writer.write("ip="+ip + "\n"); 
        writer.write("port="+port + "\n"); 
        writer.close(); 
	}
}
