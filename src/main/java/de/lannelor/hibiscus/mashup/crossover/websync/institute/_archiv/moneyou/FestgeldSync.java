/*
 * Scrapes fixed-term deposit data from a bank's web pages through a Selenium WebDriver and mirrors
 * each deposit into Hibiscus as an offline account with transactions. A do-while loop walks three
 * tab categories in the order active6, active12, closed. For each category it loads the overview
 * page, opens each detail view in turn and cuts the fields out of the raw page source into a list
 * of string rows. A second loop matches each row against stored accounts by reference number. It
 * updates matching offline accounts, books interest growth and final repayment, deactivates closed
 * deposits and creates accounts for unseen active ones. The monitor passed in only receives
 * percentage updates, and the caller's account supplies the counter-party name of every
 * transaction.
 */
package de.lannelor.hibiscus.mashup.crossover.websync.institute._archiv.moneyou;

import de.lannelor.finance.websync.institute._archiv.moneyou.WebUtils;
import de.lannelor.finance.websync.utils.StringCharUtils;
import de.lannelor.finance.websync.utils.SysUtils;
import de.lannelor.finance.websync.utils.webdrivertools.SeleniumUtils;
import de.lannelor.hibiscus.mashup.crossover.callback.WebDialogs;
import de.lannelor.hibiscus.mashup.crossover.callback.WebLogger;
import de.lannelor.hibiscus.mashup.crossover.callback.WebProgressMonitor;
import de.willuhn.datasource.rmi.DBIterator;
import de.willuhn.jameica.hbci.SynchronizeOptions;
import de.willuhn.jameica.hbci.messaging.ImportMessage;
import de.willuhn.jameica.hbci.rmi.Konto;
import de.willuhn.jameica.hbci.rmi.Umsatz;
import de.willuhn.jameica.hbci.server.HBCIDBServiceImpl;
import de.willuhn.jameica.system.Application;
import de.willuhn.logging.Logger;
import de.willuhn.util.ApplicationException;
import de.willuhn.util.ProgressMonitor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

/**
 * Holds only the static entry point; there is no instance state, so all working data lives in
 * local variables of one call.
 */
public class FestgeldSync
{

  /**
   * Expects a driver that is already logged in, since it navigates straight to the overview page.
   * konto is read only for its name and monitor only for progress. Any exception raised inside
   * leaves the method as a plain Exception.
   */
  public static void getDataSetData(WebDriver seleniumWebDriver, Konto konto, ProgressMonitor monitor) throws Exception
  {
    // Marks exceptions raised on purpose inside this method, so the outer catch passes their
    // message on without logging them again. Any other failure is logged there and wrapped with
    // its stack trace.
    boolean isSelfException = false;

    try
    {
      // Current category of the loop's state machine: active6, then active12, then closed, then
      // done, which ends the loop.
      String RunArt = "active6";
      // Index of the next row in accountList; it keeps growing across all categories, so the rows
      // of all three end up in one list.
      int fCount = 0;
      // One row of strings per deposit; the field order is fixed when a row is filled below, and
      // the second loop reads the fields by index.
      ArrayList<ArrayList<String>> accountList = new ArrayList<ArrayList<String>>();
      // Counts read from the tab labels, kept per category for the final summary log, while
      // RunArtCount holds the count of the current pass.
      int artActive6 = 0;
      int artActive12 = 0;
      int artClosed = 0;
      int RunArtCount = 0;
      do
      {
        // Every category pass starts with a fresh load of the overview page, since the previous
        // pass may have ended on a detail view.
        Logger.debug("GET " + "https://www.moneyou.de/persoenlicheseite/festgeld");
        try {
        	seleniumWebDriver.get("https://www.moneyou.de/persoenlicheseite/festgeld");
        	Logger.debug("getFixMoney: AccountsListURL current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
        	
        } catch (Exception e){
            // Driver failures are flagged and rethrown with the stack trace inside the message, so
            // the outer catch does not wrap them a second time; every navigation below handles
            // them the same way.
            isSelfException = true;
        	throw new Exception("Verbindungsfehler mit WebDriver: " + ExceptionUtils.getStackTrace(e));
        }
        String pageResponse = seleniumWebDriver.getPageSource(); 
        
        try {
        	// Every page load or click below is followed by this check on the returned source,
        	// with the same flag-and-rethrow handling.
        	WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
        	
        } catch (Exception e){
            isSelfException = true;
            throw new Exception("Fehlermeldung des Servers: " + ExceptionUtils.getStackTrace(e));
        }
        
        
        
        if (RunArt.equals("active6"))
        {
          // The tab label holds the count in brackets, for example "(3)"; both brackets are
          // removed and the rest trimmed, which gives 3. Non-numeric text throws
          // NumberFormatException, which reaches the outer catch unflagged and is logged there.
          artActive6 = Integer.parseInt(seleniumWebDriver.findElement(By.xpath("//*[@id='6months-tab']/span[2]")).getText().replace("(", "").replace(")", "").trim());
          RunArtCount = artActive6;
        }
        else if (RunArt.equals("active12"))
        {
          artActive12 = Integer.parseInt(seleniumWebDriver.findElement(By.xpath("//*[@id='year-tab']/span[2]")).getText().replace("(", "").replace(")", "").trim());
          RunArtCount = artActive12;
        }
        else if (RunArt.equals("closed"))
        {
          artClosed = Integer.parseInt(seleniumWebDriver.findElement(By.xpath("//*[@id='closed-tab']/span[2]")).getText().replace("(", "").replace(")", "").trim());
          RunArtCount = artClosed;
        }

        Logger.debug("Es sind '" + RunArtCount + "' '" + RunArt + "' Festgeld-Anlagen vorhanden ...");


        // The tab anchor of the current category is clicked before its detail links are looked up
        // below.
        WebElement artAnchor = null;
        if (RunArt.equals("active6"))
        {
          artAnchor = seleniumWebDriver.findElement(By.xpath("//a[@href='#6m']"));
        }
        else if (RunArt.equals("active12"))
        {
          artAnchor = seleniumWebDriver.findElement(By.xpath("//a[@href='#12m']"));
        }
        else if (RunArt.equals("closed"))
        {
          artAnchor = seleniumWebDriver.findElement(By.xpath("//a[@href='#closed']"));
        }
    	Logger.debug("Click " + artAnchor);

        try {
        	artAnchor.click();
        	// Waits for scripts to finish and then one more second, so the tab content is present
        	// before the page source and the links are read.
        	SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
    		Thread.sleep(1000);
        	Logger.debug("getFixMoney: Clicked ArtAnchor to '#" + RunArt + "' (Seite) current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
        	
        } catch (Exception e){
            isSelfException = true;
        	throw new Exception("Verbindungsfehler mit WebDriver: " + ExceptionUtils.getStackTrace(e));
        }
        // The source is read again after the click, so the error check sees the page in its
        // current state.
        pageResponse = seleniumWebDriver.getPageSource(); 
        
        try {
        	WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
        	
        } catch (Exception e){
            isSelfException = true;
            throw new Exception("Fehlermeldung des Servers: " + ExceptionUtils.getStackTrace(e));
        }

        // Progress is set to 80 for both active categories and to 85 for the closed one; the end
        // of each pass raises it to 90 or 98.
        if (RunArt.equals("active6") || RunArt.equals("active12"))
        {
          monitor.setPercentComplete(80);
        }
        else if (RunArt.equals("closed"))
        {
          monitor.setPercentComplete(85);
        }


        // All anchors inside the container of the current tab; their count is compared with the
        // tab count before each detail view is opened.
        List<WebElement> accDetailLinks = null;
        if (RunArt.equals("active6"))
        {
          accDetailLinks = seleniumWebDriver.findElements(By.xpath("//div[@id='6m']//a"));
        }
        else if (RunArt.equals("active12"))
        {
          accDetailLinks = seleniumWebDriver.findElements(By.xpath("//div[@id='12m']//a"));
        }
        else if (RunArt.equals("closed"))
        {
          accDetailLinks = seleniumWebDriver.findElements(By.xpath("//div[@id='closed']//a"));
        }


        Logger.debug("Es sind '" + accDetailLinks.size() + "' Detailansichten zur Art '" + RunArt + "' vorhanden ...");
        // Runs as many times as the tab label says, not as many times as links were found; a
        // mismatch between the two stops the whole run below.
        for (int i = 0; i < RunArtCount; i++)
        {
          // For each deposit after the first, the overview is loaded and the tab clicked again,
          // because clicking a detail link navigated away and the old link elements belong to the
          // earlier page. The links are collected anew so that index i refers to a current
          // element.
          if (i > 0)
          {
            Logger.debug("GET " + "https://www.moneyou.de/persoenlicheseite/festgeld");
			try {
				seleniumWebDriver.get("https://www.moneyou.de/persoenlicheseite/festgeld");
				Logger.debug("getFixMoney: AccountsListURL current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
	        	
	        } catch (Exception e){
	            isSelfException = true;
	        	throw new Exception("Verbindungsfehler mit WebDriver: " + ExceptionUtils.getStackTrace(e));
	        }
	        pageResponse = seleniumWebDriver.getPageSource(); 
	        
	        try {
	        	WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
	        	
	        } catch (Exception e){
	            isSelfException = true;
	            throw new Exception("Fehlermeldung des Servers: " + ExceptionUtils.getStackTrace(e));
	        }

            artAnchor = null;
            if (RunArt.equals("active6"))
            {
              artAnchor = seleniumWebDriver.findElement(By.xpath("//a[@href='#6m']"));
            }
            else if (RunArt.equals("active12"))
            {
              artAnchor = seleniumWebDriver.findElement(By.xpath("//a[@href='#12m']"));
            }
            else if (RunArt.equals("closed"))
            {
              artAnchor = seleniumWebDriver.findElement(By.xpath("//a[@href='#closed']"));
            }

        	Logger.debug("Click " + artAnchor);


            try {
            	artAnchor.click();
            	SeleniumUtils.waitForJSandJQueryToLoad(seleniumWebDriver);
        		Thread.sleep(1000);
            	Logger.debug("getFixMoney: Clicked ArtAnchor to '#" + RunArt + "' (Seite) current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
            	
            } catch (Exception e){
                isSelfException = true;
            	throw new Exception("Verbindungsfehler mit WebDriver: " + ExceptionUtils.getStackTrace(e));
            }
            pageResponse = seleniumWebDriver.getPageSource(); 
	        
	        try {
	        	WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
	        	
	        } catch (Exception e){
	            isSelfException = true;
	            throw new Exception("Fehlermeldung des Servers: " + ExceptionUtils.getStackTrace(e));
	        }

            if (RunArt.equals("active6"))
            {
              accDetailLinks = seleniumWebDriver.findElements(By.xpath("//div[@id='6m']//a"));
            }
            else if (RunArt.equals("active12"))
            {
              accDetailLinks = seleniumWebDriver.findElements(By.xpath("//div[@id='12m']//a"));
            }
            else if (RunArt.equals("closed"))
            {
              accDetailLinks = seleniumWebDriver.findElements(By.xpath("//div[@id='closed']//a"));
            }

            Logger.debug("Es sind '" + accDetailLinks.size() + "' Detailansichten zur Art '" + RunArt + "' vorhanden ...");

          }

          // Checked for every deposit, including after each reload. This exception is not flagged,
          // so the outer catch logs it and wraps it with its stack trace.
          if (accDetailLinks.size() != RunArtCount)
          {
            throw new ApplicationException("Anzahl der angegebenen Festgeldkonten ('#" + RunArt + "') ist nicht gleich Anzahl der Detailansichten dieser Art; Abbruch");
          }
          WebElement accountDetailURL = accDetailLinks.get(i);

          Logger.debug("Click " + accountDetailURL);
          try {
        	  // Opens the detail view of deposit i; the rest of this iteration parses the source
        	  // of that page.
        	  accountDetailURL.click();
        	  Logger.debug("getFixMoney: accountDetailURL (#"+String.valueOf(i)+") zur Art #" + RunArt + " (Seite): current webdriver hash: " + seleniumWebDriver.getWindowHandle().hashCode());
        	  
          } catch (Exception e){
              isSelfException = true;
              throw new Exception("Verbindungsfehler mit WebDriver: " + ExceptionUtils.getStackTrace(e));
          }
          pageResponse = seleniumWebDriver.getPageSource(); 
  	      
          try {
  	        	WebUtils.checkSeleniumResponseHasError(pageResponse, seleniumWebDriver, WebLogger.class, WebProgressMonitor.class, WebDialogs.class);
  	        	
          } catch (Exception e){
              isSelfException = true;
              throw new Exception("Fehlermeldung des Servers: " + ExceptionUtils.getStackTrace(e));
          }

          // Fields are cut out of the raw page source by string positions, not through the DOM.
          // The start date is the ten characters after the first "vom ", whose four characters are
          // skipped; this fits a dd.MM.yyyy date. If the marker is missing, indexOf returns -1 and
          // the start falls at position 3.
          int beginndatumIDXstart = pageResponse.indexOf("vom ") + 4;                                              
          Logger.debug("BeginndatumIDXstart: " + beginndatumIDXstart);                                                                                                                    
          int beginndatumIDXend = beginndatumIDXstart + 10;                                                                                                             
          Logger.debug("BeginndatumIDXend: " + beginndatumIDXend);                                                                                                                    
          String beginndatumText = pageResponse.substring(beginndatumIDXstart, beginndatumIDXend).trim();                                                                            
          Logger.trace("BeginndatumText: " + beginndatumText);                                                                                                                            
          
          // The end date is the ten characters after the first "bis " that follows the start date,
          // so an earlier "bis " on the page is not used.
          int enddatumIDXstart = pageResponse.indexOf("bis ", beginndatumIDXend)+ 4;                                                                                     
          Logger.debug("EnddatumIDXstart: " + enddatumIDXstart);                                                                                                                          
          int enddatumIDXend = enddatumIDXstart + 10;                                                                                                                   
          Logger.debug("EnddatumIDXend: " + enddatumIDXend);                                                                                                                          
          String enddatumText = pageResponse.substring(enddatumIDXstart, enddatumIDXend).trim();                                                                                      
          Logger.trace("EnddatumText: " + enddatumText);                                                                                                                                  
          
          // Each field label is found first, then the next value marker after it; the offset 11 is
          // the length of myammount"> and the value runs to the next closing div.
          int zinssatzIDXstart = pageResponse.indexOf("Zinssatz ");                                                                                                       
          zinssatzIDXstart = pageResponse.indexOf("myammount\">", zinssatzIDXstart) + 11;                                                                                              
          Logger.debug("ZinssatzIDXstart: " + zinssatzIDXstart);                                                                                                                          
          int zinssatzIDXend = pageResponse.indexOf("</div>", zinssatzIDXstart);                                                                                        
          Logger.debug("ZinssatzIDXend: " + zinssatzIDXend);                                                                                                                              
          String zinssatzText = pageResponse.substring(zinssatzIDXstart, zinssatzIDXend);                                                                                             
          Logger.trace("ZinssatzText: " + zinssatzText);                                                                                                                                  
          
          // The amount ends at the next closing span, while the interest rate ends at a closing
          // div.
          int betragIDXstart = pageResponse.indexOf("Betrag</div>");                                
          betragIDXstart = pageResponse.indexOf("myammount\">", betragIDXstart) + 11;             
          Logger.debug("BetragIDXstart: " + betragIDXstart);         
          int betragIDXend = pageResponse.indexOf("</span>", betragIDXstart);                             
          Logger.debug("BetragIDXend: " + betragIDXend);                
          String betragText = pageResponse.substring(betragIDXstart,betragIDXend);                        
          Logger.trace("BetragText: " + betragText);
          
          int zinsenIDXstart = pageResponse.indexOf("Zinsen</div>");                                
          zinsenIDXstart = pageResponse.indexOf("myammount\">", zinsenIDXstart) + 11;             
          Logger.debug("ZinsenIDXstart: " + zinsenIDXstart);  
          // Adding 7 keeps the closing span tag, which is seven characters long, inside the text.
          // The tag stripping below removes it again.
          int zinsenIDXend = pageResponse.indexOf("</span>", zinsenIDXstart)+ 7;                          
          Logger.debug("ZinsenIDXend: " + zinsenIDXend);                
          String zinsenText = pageResponse.substring(zinsenIDXstart, zinsenIDXend);                       
          Logger.trace("ZinsenText: " + zinsenText);
          
          // Text fields use the mywords"> marker, whose length of 9 is the offset added here.
          int abrechnungIDXstart = pageResponse.indexOf("Abrechnung zum Laufzeitende ");           
          abrechnungIDXstart = pageResponse.indexOf("mywords\">", abrechnungIDXstart) + 9;         
          Logger.debug("AbrechnungIDXstart: " + abrechnungIDXstart);         
          int abrechnungIDXend = pageResponse.indexOf("</div>", abrechnungIDXstart);                          
          Logger.debug("AbrechnungIDXend: " + abrechnungIDXend);                
          String abrechnungText = pageResponse.substring(abrechnungIDXstart, abrechnungIDXend);                       
          Logger.trace("AbrechnungText: " + abrechnungText);
         
          int referenznrIDXstart = pageResponse.indexOf("Referenznr."); 
          referenznrIDXstart = pageResponse.indexOf("mywords\">", referenznrIDXstart) + 9;
          Logger.debug("ReferenznrIDXstart: " + referenznrIDXstart);
          int referenznrIDXend = pageResponse.indexOf("</div>", referenznrIDXstart);        
          Logger.debug("ReferenznrIDXend: " + referenznrIDXend);     
          String referenznrText = pageResponse.substring(referenznrIDXstart,referenznrIDXend);
          Logger.trace("ReferenznrText: " + referenznrText);

          // The search text leaves out the first letter of the label, so the match does not depend
          // on that first character.
          int tagesgeldkontoIDXstart = pageResponse.indexOf("bertrag auf Tagesgeldkonto");              
          tagesgeldkontoIDXstart = pageResponse.indexOf("mywords\">", tagesgeldkontoIDXstart) + 9;    
          Logger.debug("TagesgeldkontoIDXstart: " + tagesgeldkontoIDXstart);            
          int tagesgeldkontoIDXend = pageResponse.indexOf("</div>", tagesgeldkontoIDXstart);                  
          Logger.debug("TagesgeldkontoIDXend: " + tagesgeldkontoIDXend);    
          String tagesgeldkontoText = pageResponse.substring(tagesgeldkontoIDXstart,tagesgeldkontoIDXend);
          Logger.trace("TagesgeldkontoText: " + tagesgeldkontoText);

          // Tags are removed with a non-greedy pattern, so each <...> goes on its own and the text
          // between tags stays; shrinkString is then applied to the result.
          String beginndatum = StringCharUtils.shrinkString(beginndatumText.replaceAll("\\<.*?>", ""));
          Logger.debug("Festgeld-Kontodetails-Informationen (Beginndatum): " + beginndatum);
          String enddatum = StringCharUtils.shrinkString(enddatumText.replaceAll("\\<.*?>", ""));
          Logger.debug("Festgeld-Kontodetails-Informationen (Enddatum): " + enddatum);
          // Set only for closed deposits; for active ones the end date takes its place in the row.
          String canceldatum = null;
          if (RunArt.equals("closed"))
          {
            // Today is formatted and parsed back, which drops the time of day, so it compares with
            // the end date by day. If today lies before the end date, today is used, otherwise the
            // end date; a closed deposit whose end date is a month ahead thus gets today's date.
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
            Date date = new Date();
            String calcDateString = dateFormat.format(date);

            Date calcDate = new SimpleDateFormat("dd.MM.yyyy").parse(calcDateString);
            // enddatum must be in dd.MM.yyyy form; any other text throws ParseException, which
            // reaches the outer catch unflagged.
            Date endDate = new SimpleDateFormat("dd.MM.yyyy").parse(enddatum);

            if (calcDate.getTime() < endDate.getTime())
            {
              canceldatum = calcDateString;
            }
            else
            {
              canceldatum = enddatum;
            }
            Logger.debug("Festgeld-Kontodetails-Informationen (Canceldatum): " + canceldatum);
          }
          String zinssatz = StringCharUtils.shrinkString(zinssatzText.replaceAll("\\<.*?>", ""));
          Logger.debug("Festgeld-Kontodetails-Informationen (Zinssatz): " + zinssatz);
          String betrag = StringCharUtils.shrinkString(betragText.replaceAll("\\<.*?>", ""));
          Logger.debug("Festgeld-Kontodetails-Informationen (Betrag): " + betrag);
          String zinsen = StringCharUtils.shrinkString(zinsenText.replaceAll("\\<.*?>", ""));
          Logger.debug("Festgeld-Kontodetails-Informationen (Zinsen): " + zinsen);
          // Only the settlement text has its HTML entities decoded before the tags are stripped.
          String abrechnung = StringCharUtils.shrinkString(StringEscapeUtils.unescapeHtml4(abrechnungText).replaceAll("\\<.*?>", ""));
          Logger.debug("Festgeld-Kontodetails-Informationen (Abrechnung): " + abrechnung);
          String referenznr = StringCharUtils.shrinkString(referenznrText.replaceAll("\\<.*?>", ""));
          Logger.debug("Festgeld-Kontodetails-Informationen (Referenznr): " + referenznr);
          // The target-account text is split at either form of line break. The second part comes
          // first and the first part follows in brackets, so "A<br/>B" becomes "B", a newline and
          // "[A]". Text without a break throws ArrayIndexOutOfBoundsException at index 1.
          String[] toKontoArray = tagesgeldkontoText.split("<br/>|<br />");
          String tagesgeldkonto = StringCharUtils.shrinkString(toKontoArray[1].replaceAll("\\<.*?>", "")) + "\n[" + StringCharUtils.shrinkString(toKontoArray[0].replaceAll("\\<.*?>", "")) + "]";
          Logger.debug("Festgeld-Kontodetails-Informationen (Tagesgeldkonto): " + tagesgeldkonto);

          // Row layout: 0 start date, 1 end date, 2 interest rate, 3 amount, 4 accrued interest, 5
          // settlement, 6 reference number, 7 target-account text, 8 category, 9 cancel date for
          // closed rows or else the end date again. The second loop reads each field at these
          // positions.
          accountList.add(new ArrayList<String>());
          accountList.get(fCount).add(beginndatum);
          accountList.get(fCount).add(enddatum);
          accountList.get(fCount).add(zinssatz);
          accountList.get(fCount).add(betrag);
          accountList.get(fCount).add(zinsen);
          accountList.get(fCount).add(abrechnung);
          accountList.get(fCount).add(referenznr);
          accountList.get(fCount).add(tagesgeldkonto);
          accountList.get(fCount).add(RunArt);
          if (RunArt.equals("closed"))
          {
            accountList.get(fCount).add(canceldatum);
          }
          else
          {
            accountList.get(fCount).add(enddatum);
          }

          fCount++;
        }

        // Advances the category after its pass; progress goes to 90 after each active category and
        // to 98 after the closed one. A category with a count of 0 still loads and clicks its tab
        // but opens no detail view.
        if (RunArt.equals("active6"))
        {
          RunArt = "active12";
          monitor.setPercentComplete(90);
        }
        else if (RunArt.equals("active12"))
        {
          RunArt = "closed";
          monitor.setPercentComplete(90);
        }
        else if (RunArt.equals("closed"))
        {
          RunArt = "done";
          monitor.setPercentComplete(98);
        }
      } while (!RunArt.equals("done") );

      // From here on the browser is no longer used, only the collected rows and the database.
      Logger.debug("Daten von '" + accountList.size() + "' Festgeld-Anlagen werden nun verarbeitet ...");
      // newKontos and oldKontos count created and deactivated accounts for the user notices at the
      // end; dataActive and dataInactive count updated or created accounts by state.
      int newKontos = 0;
      int oldKontos = 0;
      int dataActive = 0;
      int dataInactive = 0;
      for (int i = 0; i < accountList.size(); i++)
      {
        boolean KontoExist = false;

        // The start date is split at the dots into day, month and year; the month is passed minus
        // one, so a month part of 03 is given as 2.
        String[] arraydatum = accountList.get(i).get(0).split("\\.");
        Date Datum = SysUtils.getDate(Integer.parseInt(arraydatum[2], 10), Integer.parseInt(arraydatum[1], 10) - 1, Integer.parseInt(arraydatum[0], 10));
        Date endDatum = null;
        // Only closed rows get an end-date object, built from field 9.
        if (accountList.get(i).get(8).equals("closed"))
        {
          arraydatum = accountList.get(i).get(9).split("\\.");
          endDatum = SysUtils.getDate(Integer.parseInt(arraydatum[2], 10), Integer.parseInt(arraydatum[1], 10) - 1, Integer.parseInt(arraydatum[0], 10));
        }

        // Amounts are in German format. Dots are removed before the comma becomes the decimal
        // point, so "1.234,56 €" becomes 1234.56. Swapping these two steps would read the result
        // as 1.23456. The HTML entities go before the letters; the other way "&;" would be left.
        double betragvalue = Double.parseDouble(accountList.get(i).get(3).replaceAll("&nbsp;", "").replaceAll("&euro;", "").replaceAll("[A-Za-z]+", "").replaceAll("\\.", "").replaceAll(",", ".").replaceAll("\u00A0", "").replaceAll("\u20AC", "")
            .replaceAll("\\+", "").replaceAll("\\s", "").trim());

        // Takes the ten characters at index 12 to 22 of the combined target-account text with all
        // whitespace removed. This depends on the layout of the Tagesgeldkonto text built above and throws if that text
        // is shorter than 22 characters.
        String kontonr = accountList.get(i).get(7).replaceAll("\\s", "").substring(12, 22);

        HBCIDBServiceImpl db;
        try
        {
          // The database service is looked up again for each row; a failed lookup ends the whole
          // run with a flagged message.
          db = (HBCIDBServiceImpl) Application.getServiceFactory().lookup(Class.forName("de.willuhn.jameica.hbci.HBCI"), "database");
        }
        catch (Exception e)
        {
          isSelfException = true;
          throw new Exception("Kein Datenbankzugriff für  möglich. Abfrage von zutreffenden Konten nicht möglich");
        }
        // Every stored account is fetched and tested, so the whole list is scanned once per row.
        DBIterator list = db.createList(Class.forName("de.willuhn.jameica.hbci.rmi.Konto"));
        while (list.hasNext())
        {
          Konto festkonto = (Konto) list.next();
          // The reference number, stored as the customer number, is the key that ties a fixed
          // deposit to its stored account. Accounts created further below use the same key, so a
          // later run finds them instead of creating a duplicate.
          if (festkonto.getBLZ().equals("50324040") && festkonto.getKundennummer().equals(accountList.get(i).get(6)) && festkonto.getUnterkonto().equals("Festgeld"))
          {
            KontoExist = true;

            // The comment text always holds the end date; when the cancel date lies before it, an
            // approximate end line with the cancel date is added.
            String EndeCanelDateString = "Enddatum: " + accountList.get(i).get(1) + "\n";
            if (accountList.get(i).get(8).equals("closed"))
            {
              Date calcDate = new SimpleDateFormat("dd.MM.yyyy").parse(accountList.get(i).get(9));
              Date endDate = new SimpleDateFormat("dd.MM.yyyy").parse(accountList.get(i).get(1));
              if (calcDate.getTime() < endDate.getTime())
              {
                EndeCanelDateString = EndeCanelDateString + "\nEnddatum (ca.): " + accountList.get(i).get(9) + "\n";
              }
            }

            // flags 2: offline account, still active
            if (festkonto.getFlags() == Konto.FLAG_OFFLINE)
            {
              // The old balance is kept to tell whether interest has accrued since the last run;
              // balance and comment are overwritten and stored first.
              double firstSaldo = festkonto.getSaldo();
              festkonto.setSaldo(betragvalue);
              festkonto.setSaldoAvailable(betragvalue);
              festkonto.setKommentar("Aufgelaufene Zinsen: " + accountList.get(i).get(4) + "  \n" + "\n" + "Kontodetail-Informationen Festgeld:" + "\n" + "-----------------------------------" + "\n"
                  + "Beginndatum: " + accountList.get(i).get(0) + "\n" + EndeCanelDateString + "Zinssatz: " + accountList.get(i).get(2) + "\n" + "Betrag: " + accountList.get(i).get(3) + " \u20AC" + "\n"
                  + "Abrechnung zum Laufzeitende : " + accountList.get(i).get(5) + "\n" + "Referenznr.: " + accountList.get(i).get(6) + "\n" + "Übertrag auf Tagesgeld: " + accountList.get(i).get(7));
              festkonto.store();
              // Only growth is booked. With a stored balance of 1000.00 and a page amount of
              // 1012.50, a transaction of 12.50 dated at the start date is created; an equal or
              // lower amount creates none.
              if (firstSaldo < betragvalue)
              {
                // createObject with a null id gives a new transaction, which store then persists.
                Umsatz umsatz = (Umsatz) db.createObject(Class.forName("de.willuhn.jameica.hbci.rmi.Umsatz"), null);
                umsatz.setKonto(festkonto);
                umsatz.setDatum(Datum);
                umsatz.setValuta(Datum);

                umsatz.setBetrag(betragvalue - firstSaldo);
                umsatz.setSaldo(betragvalue);
                umsatz.setArt("Zinszahlung Festgeld");
                umsatz.setZweck("Zinszahlung Festgeld");
                umsatz.setPrimanota(accountList.get(i).get(6));
                umsatz.setGegenkontoName(konto.getName());
                umsatz.setGegenkontoNummer(kontonr);
                umsatz.setGegenkontoBLZ("50324040");
                Logger.info("Speichere Umsatz für aufgelaufene Zinsen im Festgeld ...");
                umsatz.store();
                // Published as an ImportMessage, so listeners of that message type receive each
                // stored transaction.
                Application.getMessagingFactory().sendMessage(new ImportMessage(umsatz));
                festkonto.setSaldo(betragvalue);
                festkonto.setSaldoAvailable(betragvalue);
                festkonto.store();
              }

              // Counts only accounts that passed the offline test above; field 8 is one of
              // active6, active12 or closed.
              if (accountList.get(i).get(8).contains("active"))
              {
                dataActive++;
              }
              else if (accountList.get(i).get(8).equals("closed"))
              {
                dataInactive++;
              }

            }

            // The options object is built for the matched account and its offline sync switched
            // off; nothing else in this branch reads it.
            SynchronizeOptions sync = new SynchronizeOptions(festkonto);
            sync.setSyncOffline(false);

            Logger.debug("Konto '" + festkonto.getKundennummer() + "' hat die Flags: '" + festkonto.getFlags() + "'");
            // Runs after the update above, so a closed deposit first gets its final amount and any
            // interest booking, then a repayment of the full amount that brings the balance to
            // zero. Once the flags are 3, the equality test against FLAG_OFFLINE fails on later
            // runs, so a deactivated account is not updated or repaid twice.
            if ((festkonto.getFlags() == Konto.FLAG_OFFLINE) && accountList.get(i).get(8).equals("closed"))
            {
              Umsatz umsatz = (Umsatz) db.createObject(Class.forName("de.willuhn.jameica.hbci.rmi.Umsatz"), null);
              umsatz.setKonto(festkonto);
              // endDatum is never null here, because it is set above for every closed entry.
              umsatz.setDatum(endDatum);
              umsatz.setValuta(endDatum);
              // The repayment is the negative of the amount, so 1012.50 becomes -1012.50 and the
              // balance ends at 0.0.
              umsatz.setBetrag(betragvalue * (-1));
              umsatz.setSaldo(0.0);
              umsatz.setArt("Rückzahlung Festgeldbetrag/ Zinsen");
              umsatz.setZweck("Rückzahlung Festgeldbetrag/ Zinsen");
              umsatz.setPrimanota(accountList.get(i).get(6));
              umsatz.setGegenkontoName(konto.getName());
              umsatz.setGegenkontoNummer(kontonr);
              umsatz.setGegenkontoBLZ("50324040");
              Logger.info("Speichere Umsatz wegen ausgelaufenen Festgeld (Rückzahlung Festgeldbetrag/ Zinsen) ...");
              umsatz.store();
              Application.getMessagingFactory().sendMessage(new ImportMessage(umsatz));

              festkonto.setSaldo(0.0);
              festkonto.setSaldoAvailable(0.0);
              // flags 3: offline and disabled
              festkonto.setFlags(3);
              festkonto.store();

              oldKontos++;
            }

          }
        }

        // A new account is created only for an active row without a match; a closed row that was
        // never stored creates nothing.
        if ((!KontoExist) && (!accountList.get(i).get(8).equals("closed")))
        {

          // The comment written here has no approximate end line, since that line is only added
          // for closed rows.
          Konto festkonto = (Konto) db.createObject(Class.forName("de.willuhn.jameica.hbci.rmi.Konto"), null);
          festkonto.setBezeichnung("MoneYou - Festgeld");
          festkonto.setKundennummer(accountList.get(i).get(6));
          festkonto.setKontonummer(kontonr);
          festkonto.setBLZ("50324040");
          festkonto.setBic("FTSBDEFAMYO");
          festkonto.setUnterkonto("Festgeld");
          festkonto.setName(konto.getName());
          festkonto.setSaldo(betragvalue);
          festkonto.setSaldoAvailable(betragvalue);
          festkonto.setFlags(Konto.FLAG_OFFLINE);
          festkonto.setAccountType(20);
          festkonto.setKommentar("Aufgelaufene Zinsen: " + accountList.get(i).get(4) + "  \n" + "\n" + "Kontodetail-Informationen Festgeld:" + "\n" + "-----------------------------------" + "\n" + "Beginndatum: "
              + accountList.get(i).get(0) + "\n" + "Enddatum: " + accountList.get(i).get(1) + "\n" + "Zinssatz: " + accountList.get(i).get(2) + "\n" + "Betrag: " + accountList.get(i).get(3) + " \u20AC" + "\n"
              + "Abrechnung zum Laufzeitende : " + accountList.get(i).get(5) + "\n" + "Referenznr.: " + accountList.get(i).get(6) + "\n" + "Übertrag auf Tagesgeld: " + accountList.get(i).get(7));
          festkonto.store();


          SynchronizeOptions sync = new SynchronizeOptions(festkonto);
          sync.setSyncOffline(false);

          // If getAutoSaldo can be read and returns true, automatic balance calculation is
          // switched off. If reading it throws, a value is derived from getSyncSaldo, but with
          // AutoSaldoExist false setAutoSaldo is never called.
          boolean MoneYou_autoSaldo = true;
          boolean AutoSaldoExist;
          try
          {
            MoneYou_autoSaldo = sync.getAutoSaldo();
            AutoSaldoExist = true;
          }
          catch (Exception e)
          {
            if (sync.getSyncSaldo())
            {
              MoneYou_autoSaldo = false;
            }
            else if (!sync.getSyncSaldo())
            {
              MoneYou_autoSaldo = true;
            }
            AutoSaldoExist = false;
          }
          if (MoneYou_autoSaldo && AutoSaldoExist)
          {
            sync.setAutoSaldo(false);
            Logger.info("Berechnung des Saldo durch Hibiscus wurde nun ausgeschaltet ist nun also: " + sync.getAutoSaldo());
          }

          // The opening transaction books the full amount on the start date, so balance and
          // transactions agree from the first run on.
          Umsatz umsatz = (Umsatz) db.createObject(Class.forName("de.willuhn.jameica.hbci.rmi.Umsatz"), null);
          umsatz.setKonto(festkonto);
          umsatz.setDatum(Datum);
          umsatz.setValuta(Datum);
          umsatz.setBetrag(betragvalue);
          umsatz.setSaldo(betragvalue);
          umsatz.setArt("Abschluss eines Festgeldes");
          umsatz.setZweck("Abschluss eines Festgeldes");
          umsatz.setPrimanota(accountList.get(i).get(6));
          umsatz.setGegenkontoName(konto.getName());
          umsatz.setGegenkontoNummer(kontonr);
          umsatz.setGegenkontoBLZ("50324040");
          Logger.info("Speichere Umsatz aus der Festgeld-Detailansicht ...");
          umsatz.store();
          Application.getMessagingFactory().sendMessage(new ImportMessage(umsatz));
          // A new account counts both as created and as active.
          newKontos++;
          dataActive++;
        }
      }


      // The first line reports the counts read from the tab labels; the second reports the
      // accounts actually updated or created, which can be fewer.
      Logger.info("Daten von '" + String.valueOf(artActive6 + artActive12) + "' aktive und '" + String.valueOf(artClosed) + "' inaktive Festgeld der MoneYou wurden verarbeitet");
      Logger.info("Hibiscus Offline-Konten für '" + dataActive + "' aktive und '" + dataInactive + "' inaktive Festgeld der MoneYou wurden aktualisiert");
      // The user is notified only when accounts were created or deactivated.
      if (newKontos > 0)
      {
        Logger.info("Dabei/Davon wurden '" + newKontos + "' neue aktive Festgeld der MoneYou als Offline-Konto angelegt");
        Application.getCallback().notifyUser("\n" + "Hibiscus-Offline-Konten für '" + newKontos + "' neue aktive Festgeld der MoneYou wurden angelegt" + "  \n\n");
      }
      if (oldKontos > 0)
      {
        Logger.info("Es wurden '" + oldKontos + "' Offline-Konten wegen ausgelaufene Festgeld-Anlagen der MoneYou in Hibiscus deaktiviert");
        Application.getCallback().notifyUser("\n" + "Es wurden '" + oldKontos + "' Offline-Konten wegen ausgelaufene Festgeld-Anlagen der MoneYou in Hibiscus deaktiviert" + "  \n\n");
      }

    }
    catch (Exception rte)
    {
      // Flagged exceptions are rethrown with their message only, which already holds the wrapped
      // stack trace; every other exception is logged here and wrapped once.
      if (isSelfException)
          throw new Exception(rte.getMessage());
      else {
      Logger.error("Verarbeiten der Festgeldkonten-Daten fehlerhaft:" + "\n",rte);
      throw new Exception("Verarbeiten der Festgeldkonten-Daten fehlerhaft: " + ExceptionUtils.getStackTrace(rte));
      }
    }
  }
}
