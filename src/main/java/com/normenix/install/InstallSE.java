/*
 * Holds the selectable engine list, loaded once at construction through Init.makePair, and the
 * currently chosen engine key. The engine key is used to find the chosen entry's position in the
 * list. It also builds the path of an engine-specific text file under baseDir, read via FileUtil.
 * Finally it is checked, paired with a marker fragment, against the lowercased home directory to
 * report deployment.
 */
package com.normenix.install;

import com.normenix.util.FileUtil;

public class InstallSE extends Init {

	private Pair[] pairs;
	private String engine;
	private boolean loaded = false;

	public InstallSE() throws Exception {
		if (!loaded){
			loadList();
			loaded = true;
		}
	}
	
	public Pair[] getList(){
		return pairs;
	}
	
	/**
	 * This is a linear scan for the first pair whose key equals the engine. With keys [a, b, c],
	 * engine b gives 1. An unset or unknown engine, or an empty list, gives 0.
	 */
	public int selectedIndex(){
		int index = 0;
		for(int i = 0; i < pairs.length; i++){
			if (pairs[i].key.equals(engine)){
				index = i;
				break;
			}
		}
		return index;
	}
	
	public String getEngine() {
		return engine;
	}

	public void setEngine(String _engine) {
		engine = _engine;
	}

	/*
	 * Reads the text file of the selected engine. If reading fails,
	 * the error message is returned instead.
	 */
	public String getText(){
		// The file name suffix differs when fallbackMode is set. The full path is baseDir, a fixed
		// segment, the engine key, then that suffix.
		String fileWithPath = decryptString("");
		if(fallbackMode)
			fileWithPath = decryptString("");
			
		String fileContents;
		try{
			fileContents = FileUtil.copyFileToString(baseDir+
					decryptString("")+engine+fileWithPath,null);
		} catch (Exception e){
			fileContents = e.getMessage();
		}
		// Exception messages can be null, so the content is trimmed only when present, and null
		// can be returned.
		if (fileContents != null){
			fileContents = fileContents.trim();
		}
		return fileContents;
	}
	
	/**
	 * Checks whether the home directory matches
	 * the engine string set.
	 * @return true if the selected engine is deployed
	 */
	public boolean isDeployed(){
		boolean depl = false;
		// Home is lowercased, so the indexOf tests only match lowercase fragments.
		String home = getHome().toLowerCase();
		
		// Each branch needs both an exact engine match and its fragment at index above 0. A home
		// path that starts with the fragment (index 0) counts as not deployed.
		if (decryptString("").equals(engine) && home.indexOf(decryptString("")) > 0)
			depl = true;
		else if (decryptString("").equals(engine) && home.indexOf(decryptString("")) > 0)
			depl = true;
		else if (decryptString("").equals(engine) && home.indexOf(decryptString("")) > 0)
			depl = true;
		else if (decryptString("").equals(engine) && home.indexOf(decryptString("")) > 0)
			depl = true;
		else if (decryptString("").equals(engine) && home.indexOf(decryptString("")) > 0)
			depl = true;
		else if (decryptString("").equals(engine) && home.indexOf(decryptString("")) > 0)
			depl = true;
		else if (decryptString("").equals(engine) && home.indexOf(decryptString("")) > 0)
			depl = true;
		else if (decryptString("").equals(engine) && home.indexOf(decryptString("")) > 0)
			depl = true;
		else if (decryptString("").equals(engine) && home.indexOf(decryptString("")) > 0)
			depl = true;
		else if (decryptString("").equals(engine) && home.indexOf(decryptString("")) > 0)
			depl = true;
		else if (decryptString("").equals(engine) && home.indexOf(decryptString("")) > 0)
			depl = true;
		else if (decryptString("").equals(engine) && home.indexOf(decryptString("")) > 0)
			depl = true;
		else if (decryptString("").equals(engine) && home.indexOf(decryptString("")) > 0)
			depl = true;
		else
			depl = false;

		return depl;
	}

	/**
	 * Load the list of engines.
	 * @throws Exception
	 */
	private void loadList() throws Exception {
		// The array built here is stored and returned as is by getList.
		pairs = makePair(decryptString(""));
	}

	// XOR every character with a repeating five-character key.
	private static String decryptString(String enc) {
		// The same routine as in InstallActionListener, but with a different five-character key,
		// so text prepared for one class does not read correctly in the other.
		char[] encArr = enc.toCharArray();
		int encLen = encArr.length;
		int i = 0;
		while (i < encLen) {
			char cell = encArr[i];
			switch (i % 5){
				case 0:
				cell = (char) (cell ^ (int)'g');
				break;
				case 1:
				cell = (char) (cell ^ (int)'j');
				break;
				case 2:
				cell = (char) (cell ^ (int)'y');
				break;
				case 3:
				cell = (char) (cell ^ (int)'a');
				break;
				default:
				cell = (char) (cell ^ (int)'/');
				break;
			}
			encArr[i] = cell;
			i++;
		}
		return new String(encArr);
	}
}
