/*
 * Acts as an update step for a bundled application. It first ends every other javaw process whose
 * executable path contains the bundled JRE's javaw.exe, then moves staged files out of jre\bin
 * into their install locations and launches NinjaReBorn.exe. Any failure while listing or killing
 * processes is swallowed, so the move step runs regardless.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Main {
    public static void main(String[] args) throws Exception {
        try {

            Process process = Runtime.getRuntime().exec("wmic process where \"name='javaw.exe'\" get ExecutablePath, ProcessID");
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String path = "jre\\bin\\javaw.exe";
            // The runtime name has the form "pid@host" on common JVMs, so the part before '@' is
            // this JVM's own PID, which the loop below skips.
            long ownPID = Long.parseLong(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
            String line;
            long pid;
            // Terminate every other process started from the bundled JRE
            while ((line = reader.readLine()) != null) {
                if (line.toLowerCase().contains(path)) {
                    try {
                        // The path constant is lower case and the line is lowercased too, so the
                        // match ignores case; the text after the path is taken as the ProcessId
                        // column.
                        int pidStart = line.toLowerCase().indexOf(path) + path.length();
                        // A remainder that is not a number makes parseLong throw, and that line is
                        // skipped by the empty catch.
                        if ((pid = Long.parseLong(line.substring(pidStart).trim())) != ownPID) {
                            Runtime.getRuntime().exec("taskkill /F /PID " + pid).waitFor();
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception e) {
        }
        // After a pass that moves files, the next pass usually finds none and exits, so the launch
        // normally happens once.
        for(int i=0;i<50;i++) {
            boolean isMove= false;
            try {
                File file = new File("jre\\bin\\_NinjaReBorn.exe");
                if(file.exists()) {
                    try {
                        Files.move(file.toPath(), new File("NinjaReBorn.exe").toPath(), StandardCopyOption.REPLACE_EXISTING);
                        isMove = true;
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }
                file =new File("jre\\bin\\_gdx.jar");
                if(file.exists()) {
                    try {
                        Files.move(file.toPath(), new File("lib\\gdx.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
                        isMove = true;
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }
                file =new File("jre\\bin\\_core.betdz");
                if(file.exists()) {
                    try {
                        Files.move(file.toPath(), new File("lib\\core.beatdz").toPath(), StandardCopyOption.REPLACE_EXISTING);
                        isMove = true;
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }
                // When nothing was moved in this pass, the process exits with status -1, even if
                // an earlier pass succeeded.
                if(isMove) {
                    Runtime.getRuntime().exec("NinjaReBorn.exe");
                    Thread.sleep(1000);
                }else{
                    System.exit(-1);
                }
            } catch (Exception ex){
                // Reached when exec or sleep throws; the loop waits 50 ms and tries the next pass.
                System.out.println("XEM CODE CÁI ĐỊT MẸ MÀY À?");
                Thread.sleep(50);
            }
        }
    }
}
