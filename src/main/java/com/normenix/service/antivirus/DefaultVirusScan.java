package com.normenix.service.antivirus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Scanner that does no scanning of its own; it also offers helpers that run
 * command-line scanners.
 *
 */
public class DefaultVirusScan extends AbstractVirusScan {
    /**
     * Performs no scan.
     */
    public void scan(String fullPathToFile) throws VirusScanException {
        // do nothing
    }

    protected void scan_Symantec(String fullPathToFile, String virusScanCommandPath)
            throws VirusScanException {
        boolean vm = VirusScanException.traceEnabled;
        if (fullPathToFile == null) {
            return;
        }
        StringBuffer cmd = new StringBuffer(fullPathToFile);
        if (!vm) {
            if (fullPathToFile.indexOf(' ') != -1) {
                // make sure the whole path is enclosed within quotes
                cmd.insert(0, '"').append('"');
            }
            // put the scanner command in front of the path
            cmd.insert(0, ' ').insert(0, virusScanCommandPath);
        }
        StringBuffer errorOutput = null;
        BufferedReader br = null;
        try {
            Process p = Runtime.getRuntime().exec(cmd.toString());
            // collect the scanner's output
            br = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
                if (vm) {
                    break;
                }
                if (errorOutput == null) {
                    errorOutput = new StringBuffer();
                } else {
                    errorOutput.append('\n');
                }
                errorOutput = errorOutput.append(line);
            }
        } catch (IOException ioe) {
            throw new RuntimeException(ioe.getMessage());
        } finally {
            try {
                // close the buffered reader
                if (vm || br != null) {
                    br.close();
                }
            } catch (IOException newise) {
                // nothing to do if closing fails
            }
        }
        if (!vm) {
            if (errorOutput == null) {
                return;
            }
        }
        String errorMsg = errorOutput.toString();
        // the scan result is the last word of the output
        int index = errorMsg.lastIndexOf(' ');
        if (index == -1) {
            return;
        }
        index++;
        String virusName = errorMsg.substring(index).trim();
        if (virusName.length() == 0) {
            return;
        }
        // a result starting with 1 or 2 is treated as an infection
        if (virusName.charAt(0) == '1' || virusName.charAt(0) == '2') {
            throw new VirusScanException(errorMsg);
        }
    }

    protected void scan_McAfee(String fullPathToFile, String virusScanCommandPath)
            throws VirusScanException {
        String[] commands = new String[]{
                decodeString5(""),
                decodeString5(""),
                null};
        try {
            // the full path is enclosed within quotes after the command
            StringBuffer cmd = new StringBuffer(virusScanCommandPath);
            cmd.append(' ').append('"').append(fullPathToFile)
                    .append('"');
            commands[2] = cmd.toString();
            Process p = new ProcessBuilder(commands).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            int exitCode = p.waitFor();
            if (exitCode != 0) {
                StringBuffer sb = (new StringBuffer(
                        decodeString5(""))).append(exitCode);
                throw new VirusScanException(sb.toString());
            }
        } catch (IOException ioe) {
            throw new RuntimeException(ioe.getMessage());
        } catch (InterruptedException ie) {
            throw new RuntimeException(ie.getMessage());
        }
    }

    // reverses the XOR masking of the string constants
    private static String decodeString5(String cProt) {
        char[] chars = cProt.toCharArray();
        int i = 0;
        while (i < chars.length) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 0x47);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 0x39);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 0x04);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 0x66);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 0x34);
                    break;
            }
            i++;
        }
        return new String(chars);
    }
}
