/*
 * Renders Velocity templates into configuration files using values from a properties file in the
 * user's home directory. The file is goldroom.properties unless another name is given. Main first
 * reads the template-to-output pairs from autoconfig.properties in the working directory. It then
 * builds one VelocityContext from the properties. That context is shared by every pair, which is
 * merged and written in the order listed.
 */
package autoconfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class Main {
	private static VelocityEngine velocity = new VelocityEngine();
	
	public static void main(String[] args) throws FileNotFoundException, IOException {
		String propName = "goldroom.properties";
		// Only exactly one argument replaces the default name; with zero or several arguments the
		// default is kept.
		if(args.length == 1) {
			propName = args[0];
		}
		String homePath = System.getProperty("user.home");
		String propFilePath = homePath+File.separator+propName;
		String autoConfigPropFilePath = "autoconfig.properties";
		
		File propFile = new File(propFilePath);
		Properties prop = new Properties();
		try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(propFile))) {
			prop.load(in);
		}
		
		List<ConfigFile> configFiles = getConfigFiles(autoConfigPropFilePath);
		VelocityContext context = createContext(prop);
		
		for (ConfigFile cf : configFiles) {
			generateConfigFile(cf,context);
		}
	}
	
	private static List<ConfigFile> getConfigFiles(String autoConfigPropFilePath) throws FileNotFoundException {
		List<ConfigFile> configFiles = new ArrayList<ConfigFile>();
		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(new File(autoConfigPropFilePath)));
			while(br.ready()) {
				String line = br.readLine();
				if(StringUtils.isNotBlank(line)) {
					// A line such as "tpl/app.vm=out/app.conf" yields input "tpl/app.vm" and
					// output "out/app.conf"; text after a second '=' is dropped, and lines without
					// '=' are skipped.
					String[] parts = line.split("=");
					if(parts!=null && parts.length>=2) {
						configFiles.add(new ConfigFile(parts[0], parts[1]));
					}
				}
			}
			br.close();
		} catch (FileNotFoundException e) {
			// A missing mapping file is rethrown and ends the run; other read errors only print a
			// trace and return the pairs read so far.
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return configFiles;
	}
	
	private static boolean generateConfigFile(ConfigFile cf, VelocityContext context) {
		String content = mergeContent(cf.getInFilePath(), context);
		mkdir(cf.getOutFilePath());
		// mergeContent returns "" on any template error, so a failed or empty render writes no
		// file and reports false.
		if(StringUtils.isNotBlank(content)) {
			FileWriter fw = null;
			try {
				fw = new FileWriter(new File(cf.getOutFilePath()));
				fw.write(content);
				fw.flush();
				System.out.println("Generate File: '" + cf.getInFilePath() +"' -> '"+cf.getOutFilePath()+"'");
			} catch (IOException e) {
				System.out.println(e);
				return false;
			}finally {
				if(fw != null) {
					try{
						fw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}
		return false;
	}
	
	private static void mkdir(String path) {
		File f = new File(path);
		// mkdirs on the first missing parent also creates its ancestors, so the next pass finds an
		// existing parent and the loop ends.
		while(f.getParentFile() != null && !f.getParentFile().exists()) {
			if(!f.getParentFile().mkdirs()) {
				System.out.println("Could not create folder"+f.getParentFile().getPath());
			}
			f = f.getParentFile();
		}
	}
	
	private static VelocityContext createContext(Properties prop){
		VelocityContext context = new VelocityContext();
		Enumeration<Object> keys = prop.keys();
		while(keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = prop.getProperty(key);
			// Velocity reads a dot as property access, so "db.url" is exposed to templates as
			// $db_url.
			key = key.replace(".", "_");
			context.put(key,  value);
		}
		return context;
	}
	
	private static String mergeContent(String templateFilePath, VelocityContext context) {
		try{
			Template template = velocity.getTemplate(templateFilePath);
			StringWriter stringWriter = new StringWriter();
			template.merge(context, stringWriter);
			return stringWriter.toString();
		} catch(Exception e) {
			System.out.println(e);
			// An empty string signals failure to generateConfigFile instead of an exception.
			return "";
		}
	}
	
	static class ConfigFile {
		private String inFilePath;
		private String outFilePath;
		
		ConfigFile(String inFilePath, String outFilePath) {
			this.inFilePath = inFilePath;
			this.outFilePath = outFilePath;
		}
		void setInFilePath(String inFilePath) {
			this.inFilePath = inFilePath;
		}
		String getInFilePath() {
			return inFilePath;
		}
		void setOutFilePath(String outFilePath) {
			this.outFilePath = outFilePath;
		}
		String getOutFilePath() {
			return outFilePath;
		}
	}
	
}
