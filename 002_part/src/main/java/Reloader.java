/*
 * An applet reads a "query" parameter, writes an HTML page that echoes the escaped query to a temp
 * file, and asks the browser to replace the applet's page with that file. init drives the flow:
 * loadAppletParameters fills query and page, writeTempFile builds the file and returns its URL or
 * null, and showDocument hands that URL to the applet context. Run through main, isApplet is
 * false, so init only prints a message and never touches the applet context.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Label;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;

public class Reloader extends Applet {
    String localUrlBase;
    String localDirBase;	

	/**
	 * Starts empty, so without a "query" parameter init takes the "Test: OK" branch.
	 */
	private String query="";
	private int page=1;
	/**
	 * main sets this to false before calling init, because getParameter and getCodeBase need a
	 * real applet context.
	 */
	private boolean isApplet=true;

    private void loadAppletParameters(){
    	String pQuery;
    	String pPage;
    	pQuery = getParameter("query");
    	if (null!=pQuery){
    		query = pQuery;
    	}
    	pPage = getParameter("page");
    	if (null!=pPage){
    		// Integer.valueOf throws NumberFormatException on non-numeric text, and init does not
    		// catch it; page is only printed.
    		page = Integer.valueOf(pPage);
    	}
    }
    
    public void init() {
    	if (isApplet) {
            loadAppletParameters();
    		
            URL codeBase = getCodeBase();
            localUrlBase = codeBase.toString();
            System.out.println("localUrlBase = " + localUrlBase);
    		System.out.println("query: "+query+" , page: "+page);
            // An empty "query" parameter also lands in the else branch, since query becomes "".
            if (null!=query && query.length()>=1){
            	URL tmpUrl = writeTempFile(query);
            	if (null!=tmpUrl){
            		// false shows the page in the same frame, replacing the page that holds the
            		// applet.
            		showDocument(tmpUrl,false);
            	}
            }
            else{
            	Label testOK = new Label("Test: OK");                    
                add(testOK);
            	System.out.println("No Query No reloady.");
            }
    	}
    	else{ // not applet
    		System.out.println("isApplet == false (Application)");
    	}
    }
        
    public static void main(String[] args) {        
    	Reloader app = new Reloader();        
    	app.isApplet=false;
    	app.init();
    }

    /**
     * Write file to temp directory 
     * @param query the received query, shown in the page
     * @return URL of the file written or NULL if error
     */
    private URL writeTempFile(String query) {
    	try{
	        File fTmp = File.createTempFile("ati",".html");
	        // The file is removed when the JVM exits, so the page exists only while the JVM runs.
	        fTmp.deleteOnExit();
	        System.out.println("file://"+fTmp.getPath());
	        FileWriter w = new FileWriter(fTmp);
	        StringBuffer htmlBuf = new StringBuffer();
	        // The query goes into both the title and the body, so it is escaped once and reused;
	        // for example "a<b" becomes "a&lt;b".
	        String safeQuery = escapeHtml(query);
	        
	        htmlBuf.append("<html><head><title> ");
	        htmlBuf.append(safeQuery+"</title></head><body>");
	        htmlBuf.append("<h1>Success</h1>");
	        htmlBuf.append("<p>received parameters: "+safeQuery+"</p>");
	        htmlBuf.append("<p>wrote temp file: "+fTmp.getPath()+"</p>");
	        htmlBuf.append("<p>replaced self with temp file</p>");
	        htmlBuf.append("</body>\n</html>\n");
	        
	        w.write(htmlBuf.toString().toCharArray());
	        // Closing flushes the buffered text, so the file is complete before its URL is
	        // returned.
	        w.close();
	        URL url = null;
	        // If conversion fails, url stays null and the caller gets null, as it does on an I/O
	        // failure.
	        try{
	        	url = fTmp.toURI().toURL();
	        }catch(Exception e){
	            System.out.println("Applet.writeTempFile died creating URL");
	            System.out.println(" on new URL(file://"+fTmp.getPath()+")");
	        }        
	        return url;
    	}
        catch(IOException ioe){
            System.out.println("Failed Writing Temp File. "+ioe.getMessage());
        }
        catch(Exception e){
            System.out.println("Unknown Error while Writing Temp File. "+e.getMessage());
        }
        return null;
    }

    /**
     * Escape characters with special meaning in HTML so text is shown as-is
     */
    private static String escapeHtml(String s){
    	// Escaping '&' also re-escapes existing entities; for example "&lt;" becomes "&amp;lt;".
    	StringBuffer out = new StringBuffer();
    	for (int i=0;i<s.length();i++){
    		char c = s.charAt(i);
    		switch(c){
    		case '<': out.append("&lt;"); break;
    		case '>': out.append("&gt;"); break;
    		case '&': out.append("&amp;"); break;
    		case '"': out.append("&quot;"); break;
    		case '\'': out.append("&#39;"); break;
    		default: out.append(c);
    		}
    	}
    	return out.toString();
    }
    

    private void showDocument(URL url, boolean newWindow) {
    	// Outside an applet, only the final message prints.
    	if (isApplet){
        if (null!=url){
          System.out.println("Applet.showDoc looking good");
          AppletContext appletContext = getAppletContext();
          if (newWindow){
            // The second argument names the target window, so later calls with the same name reuse
            // that window.
            appletContext.showDocument(url,"Vicaya Search Result");
          }
          else{
            appletContext.showDocument(url); //show in same frame
          }
        }
    	}
        System.out.println("Applet.showDoc done");
    }

}
