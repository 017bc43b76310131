/*
 * Sends an encoded business-card image to a text-detection REST service and turns the text it
 * returns into contact fields. getTextFromBusinessCard reads the endpoint and key from
 * ApplicationConfiguration, builds the JSON request and posts it. On failure it shows an alert
 * through the container's handleAlertPopup function. The recognised text goes to
 * _parseContactInformation, which scans it line by line with the regex fields and calls the _get
 * helpers to find the name, organization, address and job title. A found job title is snapped to a
 * stored keyword from the OfflineCache by edit distance.
 */
package oracle.apps.mobile.persistence;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardReader {
  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(CardReader.class);
  
  /**
   * Matches an optional one- or two-digit country code, a three-digit area code with optional
   * parentheses, then three and four digits, each group optionally split by a space, dot or
   * hyphen; for example "+1 (650) 555-1234".
   */
  private String phoneNumberRegex = "(\\+?\\d{1,2}[\\s.]?)?\\(?\\d{3}\\)?[\\s.-]?\\d{3}[\\s.-]?\\d{4}";
  /**
   * Case-insensitive email pattern: a local part of two or more characters, then one or more
   * dotted domain labels, then a final part of at least two letters.
   */
  private String emailAddressRegex =
    "(?i)\\b[\\w][\\w._%+-]+@(?:[A-Z0-9-]+\\.)+[A-Z]{2,}\\b";
  private String organizationRegexFromEmail = "(?i)(?<=@)[a-z0-9-]+(?=\\.[a-z]{2,})";
  private String organizationRegexFromWebsite = "(?i)(?<=www.)[a-z0-9-]+(?=\\.[a-z]{2,})";
  /**
   * Five-digit ZIP code with an optional four-digit extension after a hyphen or space, such as
   * "62701-1234".
   */
  private String zipCodeRegex = "\\b\\d{5}(?:[-\\s]\\d{4})?\\b";
  /**
   * Street line: one to four digits at the start, an optional comma, then space-separated words of
   * letters, dots or question marks; "100 Main Street" matches whole.
   */
  private String addressLine1Regex = "^\\d{1,4}(,)?(?:\\s[a-zA-Z.?]+)+\\b";
  
  public CardReader() {
    super();  
  }  
  
  /**
   * Returns null when no API key is configured or the service answers with a status other than
   * 200, showing an alert in each case; otherwise returns the JSONObject from
   * _parseContactInformation, which may be empty.
   */
  public JSONObject getTextFromBusinessCard(String encodedImage) {
    StringBuilder result = new StringBuilder();
    String text = "";
    String message;
    String errorHeader = Utility.getTranslatedString("ScanError");
    try {
      if (!Utility.isCardReaderApiKeyAvailable()) {
        message = Utility.getTranslatedString("InvalidApiKey");
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "handleAlertPopup", 
                                              new Object[] {message,null,errorHeader});    
        return null;
      }
      ApplicationConfiguration appConfig = ApplicationConfiguration.getInstance();
      Map settings = appConfig.settings;
      // The settings hold an "apiKeys" map whose "cardReaderApiKey" entry supplies both the key
      // value and the connection name used to find the endpoint.
      ApplicationConfiguration.ApiKey cardReaderApiKey = (ApplicationConfiguration.ApiKey)((Map)settings.get("apiKeys")).get("cardReaderApiKey");
      String apiKey = cardReaderApiKey.getValue();
      // the vision endpoint is the connection the configuration names beside the key
      String urlString = RestServiceAdapterFactory.newFactory().createRestServiceAdapter()
        .getConnectionEndPoint(cardReaderApiKey.getConnection()) + "?key=" + URLEncoder.encode(apiKey, "UTF-8");
      // The key is URL-encoded so characters such as '+' or '&' stay inside the single key query
      // parameter.
      URL url = new URL(urlString);
      HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
      conn.setDoOutput(true);
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/json");
      // Connecting is limited to 2000 ms; a timeout is an IOException, so it lands in the
      // IOException branch and the empty text is parsed at the end.
      conn.setConnectTimeout(2000);
      // Builds
      // {"requests":[{"image":{"content":encodedImage},"features":[{"type":"TEXT_DETECTION","maxResults":1}]}]},
      // which is one request for text detection on the image.
      JSONObject jsonObject = new JSONObject();
      JSONArray requests = new JSONArray();
      JSONObject request = new JSONObject();
      JSONObject image = new JSONObject();
      image.put("content", encodedImage);
      JSONArray features = new JSONArray();
      JSONObject feature = new JSONObject();
      feature.put("type", "TEXT_DETECTION");
      feature.put("maxResults", 1);
      features.put(feature);
      request.put("image", image);
      request.put("features", features);
      requests.put(request);
      jsonObject.put("requests", requests);
      // The body is written and flushed before getResponseCode, which sends the request and waits
      // for the reply.
      OutputStream os = conn.getOutputStream();
      os.write(jsonObject.toString().getBytes());
      os.flush();

      // A non-200 status is turned into a message from the error body, and the scan ends with null
      // without parsing anything.
      if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
        message = _getErrorMessageToDisplay(conn.getResponseCode(), conn.getErrorStream());
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "handleAlertPopup", 
                                              new Object[] {message,null,errorHeader});    
        conn.disconnect();
        return null;
      }
      // Lines are joined without separators; this does not change the JSON, because breaks inside
      // the recognised text arrive as escaped \n within the strings.
      BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
      String output;
      while ((output = br.readLine()) != null) {
        result.append(output);
      }
      JSONObject jsonResult = new JSONObject(result.toString());
      // Reads the full recognised text and the locale of the first text annotation. If either key
      // is missing, a JSONException goes to the generic catch, and whatever text was read by then
      // is still parsed at the end.
      text = jsonResult.getJSONArray("responses").getJSONObject(0).getJSONObject("fullTextAnnotation").getString("text");
      String locale = jsonResult.getJSONArray("responses").getJSONObject(0).getJSONArray("textAnnotations").getJSONObject(0).getString("locale");
      conn.disconnect();
      // Non-English text goes through _translateText first; English text leaves the try block and
      // is parsed by the final return.
      if (!"en".equalsIgnoreCase(locale)) {
        String translatedText = _translateText(text,apiKey);
        return _parseContactInformation(translatedText);
      }      
    } catch (MalformedURLException mue) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.warning("MalformedURLException in getTextFromBusinessCard");
        }
    } catch (IOException ioe) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.warning("IOException in getTextFromBusinessCard");
        }
    } catch (Exception e) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.warning("Exception in getTextFromBusinessCard");
        }
    }
    // Reached for English text and after any caught exception. If text is still empty, the parse
    // finds no email, shows the InvalidBusinessCard alert and returns an empty object.
    return _parseContactInformation(text);
  }  

  /**
   * Returns its input unchanged, so non-English cards are parsed as recognised.
   */
  private String _translateText(String text,String apiKey){
    //Use your own translate api
    return text;
  }  
  
    /**
     * Turns an error response into a translated message. A 400 whose error.message contains "API
     * key not valid" gives InvalidApiKey, and every other readable error gives OCRServerError. A
     * null stream, an unreadable body or a body without error.message also falls back to
     * OCRServerError.
     */
    private String _getErrorMessageToDisplay(int responseCode,InputStream errorStream){
    String errorMessage = null;
    try {
        if (errorStream != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader((errorStream)));
            String err;
            StringBuilder error = new StringBuilder();
            while ((err = br.readLine()) != null) {
              error.append(err);
            }
            JSONObject jsonResult = new JSONObject(error.toString());
            errorMessage = jsonResult.getJSONObject("error").getString("message");
            if (responseCode == HttpsURLConnection.HTTP_BAD_REQUEST && errorMessage.contains("API key not valid")) {
                errorMessage = Utility.getTranslatedString("InvalidApiKey");
            } else {
                errorMessage = Utility.getTranslatedString("OCRServerError");
            }
        }
    } catch (IOException ioe) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.warning("IOException in _getErrorMessageToDisplay");
        }
    } catch (Exception e) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.warning("IOException in _getErrorMessageToDisplay");
        }
    }    
    if (errorMessage == null){
        errorMessage = Utility.getTranslatedString("OCRServerError");
    }  
    return errorMessage;        
  }
  
  /**
   * Scans each line once, keeping a first or latest match per field as noted below, then derives
   * the name, phone parts, address lines, organization and job title from the collected values.
   * Fields are put into the result only when an email address was found; otherwise the
   * InvalidBusinessCard alert is shown. Any exception is logged and the object is returned with
   * whatever was put so far.
   */
  private JSONObject _parseContactInformation(String text) {
    JSONObject parsedContactInfo = new JSONObject();
    String personName = "";
    String phoneNumber = "";
    String emailAddress = "";
    String organizationNameFromEmail = "";
    String orgranizationNameFromWebsite = "";
    String organization = "";
    String addressLine1 = "";
    String addressLine2 = "";
    String city = "";
    String state = "";
    String zipCode = "";
    String jobTitle = "";
    Pattern phoneNumberPattern = Pattern.compile(phoneNumberRegex);
    // UNICODE_CHARACTER_CLASS lets \w and \b accept non-ASCII letters in email addresses.
    Pattern emailAddressPattern = Pattern.compile(emailAddressRegex, Pattern.UNICODE_CHARACTER_CLASS);
    Pattern organizationRegexFromWebsitePattern =
      Pattern.compile(organizationRegexFromWebsite);
    Pattern zipCodeRegexPattern = Pattern.compile(zipCodeRegex);
    Pattern addressLineRegexPattern = Pattern.compile(addressLine1Regex);
    String newLine = "";

    try {
        // Reading through a StringReader gives each pattern one line at a time.
        BufferedReader reader = new BufferedReader(new StringReader(text));
        while ((newLine = reader.readLine()) != null) {
          Matcher phoneNumberMatcher = phoneNumberPattern.matcher(newLine);
          Matcher emailAddressMatcher = emailAddressPattern.matcher(newLine);
          // The first phone found is kept. A later one replaces it only when its line contains
          // "mobile", "cell" or the letter m, and the "m" test alone covers the other two. Only
          // the digits are stored, so "(650) 555-1234" becomes "6505551234".
          if (phoneNumberMatcher.find()) {
            if (phoneNumber.length() > 0) {
              if (newLine.toLowerCase().contains("mobile") || newLine.toLowerCase().contains("m") || newLine.toLowerCase().contains("cell")) {
                phoneNumber = phoneNumberMatcher.group().trim();
                phoneNumber = phoneNumber.replaceAll("[^\\d]", "");
              }
            }
            else {
              phoneNumber = phoneNumberMatcher.group().trim();
              phoneNumber = phoneNumber.replaceAll("[^\\d]", "");
            }
          }
          // Only the first email is taken, and the organization name is read from its domain at
          // the same time.
          if (emailAddress.length() <= 0) {
            if (emailAddressMatcher.find()) {
                emailAddress = emailAddressMatcher.group();
                organizationNameFromEmail = _getOrganizationName(emailAddress);

              }
          }
          Matcher organizationRegexFromWebsiteMatcher =
            organizationRegexFromWebsitePattern.matcher(newLine);
          // Lines containing "@" are skipped so an email domain is not read as a website; the last
          // qualifying line wins.
          if (organizationRegexFromWebsiteMatcher.find()) {
            if (!newLine.contains("@")) {
                orgranizationNameFromWebsite = organizationRegexFromWebsiteMatcher.group();
              }
          }
          Matcher zipCodeMatcher = zipCodeRegexPattern.matcher(newLine);
          // The last line with a ZIP code sets both zip and state. State is the text before the
          // ZIP, cut to the part after the last comma, so "Springfield, IL 62701" gives "IL".
          if (zipCodeMatcher.find()) {
            zipCode = zipCodeMatcher.group();
            state = newLine.substring(0, zipCodeMatcher.start()).trim();
            if (state.contains(",")) {
              String[] address = state.split(",");
              if (address.length > 0) {
                state = address[address.length - 1].trim();
              }  
            }
          }
          Matcher addressLineMatcher = addressLineRegexPattern.matcher(newLine);
          // Each matching line overwrites the previous one, so the last street-like line is kept.
          if (addressLineMatcher.find()) {
            addressLine1 = addressLineMatcher.group().trim();
          }
        }
        
        personName =
            _getPersonNameFromEmail(emailAddress, text, organizationNameFromEmail);
        String firstName = "";
        String lastName = "";
        //set first name and last name
        if (personName.split("\\s").length >= 2) {
          firstName = personName.split("\\s")[0].trim();
          lastName = personName.split(firstName)[1].trim();
        }  
        else {
          firstName = personName;
        }
        
        String mobileAreaCode = "";
        String mobileNumber = "";
        String mobileCountryCode = "";
        // The last ten digits are the area code and local number, and anything before them is the
        // country code. "16505551234" gives country "1", area "650" and number "5551234". Fewer
        // than ten digits are kept whole as the number.
        if (phoneNumber.length() >= 10 ) {
          mobileAreaCode = phoneNumber.substring(phoneNumber.length()-10,phoneNumber.length()-7);  
          mobileNumber = phoneNumber.substring(phoneNumber.length()-7,phoneNumber.length());
          if (phoneNumber.length() > 10) {
            mobileCountryCode = phoneNumber.substring(0, phoneNumber.length()-10);
          }  
        }
        else {
          mobileNumber = phoneNumber;  
        }  
      
        // Address lines are filled only when both a street line and a state were found; the text
        // between them is split on line breaks and commas.
        if (addressLine1.length() > 0 && state.length() > 0) {
          String addressText = _getAddressText(text, addressLine1, state);
          String[] addressLines =
            addressText.split("\n|,");
          // With text "100 Main Street\nSuite 5\nSpringfield, IL 62701", the piece between street
          // and state is "Suite 5\nSpringfield,", which splits to ["Suite 5", "Springfield"]. That
          // gives addressLine2 "Suite 5" and city "Springfield". Three pieces join the first two
          // as addressLine2; more than three keep only the last, as city.
          switch (addressLines.length) {
          case 0:
            break;
          case 1:
            city = addressLines[0].trim();
            break;
          case 2:
            addressLine2 = addressLines[0].trim();
            city = addressLines[1].trim();
            break;
          case 3:
            addressLine2 = (addressLines[0] + ", " + addressLines[1]).trim();
            city = addressLines[addressLines.length - 1].trim();
            break;
          default:
            city = addressLines[addressLines.length - 1].trim();
            break;
          }  
        }
        
        // The organization is looked up in the text only when no website label was found or it
        // equals the email-derived one; otherwise Organization stays empty.
        if (orgranizationNameFromWebsite.length() == 0 ||
          orgranizationNameFromWebsite.equalsIgnoreCase(organizationNameFromEmail)) {
          organization = _getOrganization(organizationNameFromEmail, text);
        }  
        
        // The candidate title is the line after the name. It is dropped if it contains the phone
        // digits, the email, the organization text or the street line, since then it holds another
        // field.
        String potentialTitle = _getPotentialJobTitle(personName,text);
        if (potentialTitle != null) {
          if (phoneNumber.length() > 0 && potentialTitle.contains(phoneNumber)) {
            potentialTitle=null;
          }  
          if (potentialTitle != null && emailAddress.length() > 0 && potentialTitle.contains(emailAddress)) {
            potentialTitle=null;
          }  
          if (potentialTitle != null && _getOrganization(organizationNameFromEmail, text).length() > 0 && potentialTitle.contains(_getOrganization(organizationNameFromEmail, text))) {
            potentialTitle=null;
          }
          if (potentialTitle != null && addressLine1.length() > 0 && potentialTitle.contains(addressLine1)) {
            potentialTitle=null;
          }
          if (potentialTitle != null) {
            jobTitle = potentialTitle;  
          }  
        }  
        // A found title is replaced by the nearest stored keyword, or by an empty string when no
        // keyword is close enough.
        if (jobTitle.length() > 0) {
          jobTitle = _findClosestMatchFromKeywordStore("JobTitle",jobTitle);  
        }  
        if (emailAddress.length() > 0) {
          parsedContactInfo.put("Name", personName);
          parsedContactInfo.put("FirstName", firstName);
          parsedContactInfo.put("LastName", lastName);
          parsedContactInfo.put("JobTitle", jobTitle);
          parsedContactInfo.put("PhoneNumber", phoneNumber);
          parsedContactInfo.put("MobileNumber", mobileNumber);
          parsedContactInfo.put("MobileAreaCode", mobileAreaCode);
          parsedContactInfo.put("MobileCountryCode", mobileCountryCode);
          parsedContactInfo.put("EmailAddress", emailAddress);
          parsedContactInfo.put("Organization", organization);
          // Address fields are added only for country code "1" or when no country code was read.
          if (mobileCountryCode.equals("1") || mobileCountryCode.length() <= 0) {
            parsedContactInfo.put("AddressLine1", addressLine1);
            parsedContactInfo.put("AddressLine2", addressLine2);
            parsedContactInfo.put("City", city);
            parsedContactInfo.put("State", state);
            parsedContactInfo.put("PostalCode", zipCode);  
          }
        }
        else {
            String message = Utility.getTranslatedString("InvalidBusinessCard");
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "handleAlertPopup", 
                                                  new Object[] {message,null, Utility.getTranslatedString("ScanError")});
          }    
    } catch (Exception e) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.warning("Exception in _parseContactInformation");
        }
    }
    return parsedContactInfo;
  }

  private String _getPersonNameFromEmail(String emailAddress, String text,String organizationName) {
    StringBuilder personName = new StringBuilder();
    String name = emailAddress.split("@")[0];
    String wordRegex = "^[\\w-.,\\s]+$";
    Pattern patternWordRegex = Pattern.compile(wordRegex, Pattern.UNICODE_CHARACTER_CLASS);
    boolean foundNameLine = false;
    String newLine = "";
    BufferedReader reader = new BufferedReader(new StringReader(text));
    try {
        while ((newLine = reader.readLine()) != null) {
          foundNameLine = false;
          Matcher matcherWordRegex = patternWordRegex.matcher(newLine);
          if (matcherWordRegex.find()) {
            if (!newLine.contains("@")) {
                // Words are split on whitespace and commas. One-letter words are skipped because a
                // single letter easily occurs in a local part.
                String[] words = matcherWordRegex.group().trim().split("[\\s,]");
                for (String word : words) {
                  if (word.length() > 1) {
                    if (name.toLowerCase().contains(word.toLowerCase())) {
                        foundNameLine = true;
                        break;
                      }
                  }
                }
                if (foundNameLine) {
                  // With a comma present, only the words before the first comma are kept, which
                  // drops suffixes such as degrees.
                  if (newLine.contains(",")) {
                    words = matcherWordRegex.group().trim().split(",");
                    if (words.length > 1) {
                        words = words[0].split("\\s");
                      }
                  }
                  for (String word : words) {
                    // Each word is capitalised: first letter upper case, the rest lower case.
                    String wordText = String.valueOf(word.charAt(0)).toUpperCase() + word.substring(1).toLowerCase();
                    personName.append(wordText+" ");
                  }  
                  // Only the first matching line is used.
                  break;
                }
              }
          }
        }
        if (personName.length() == 0) {
          reader = new BufferedReader(new StringReader(text));
          String nameText = reader.readLine();
          if (organizationName.length() > 0) {
            if (nameText == null || nameText.toLowerCase().contains(organizationName.toLowerCase())) {
                return personName.toString().trim();
              }
          }
          Matcher matcherWordRegex = patternWordRegex.matcher(nameText);
          if (matcherWordRegex.find()) {
            String[] words = matcherWordRegex.group().split("\\s");
            if (nameText.contains(",")) {
              words = matcherWordRegex.group().trim().split(",");
              if (words.length > 1) {
                  words = words[0].split("\\s");
                }
            }
            for (String word : words) {
              if (organizationName.toLowerCase().contains(word.toLowerCase())) {
                return "";
              }  
              String wordText = String.valueOf(word.charAt(0)).toUpperCase() + word.substring(1).toLowerCase();
              personName.append(wordText+" ");
            }
            
          }  
        }
      
    } catch (Exception e) {
      if (logger.isLoggable(Level.WARNING)) {
          logger.warning("Exception in _getPersonNameFromEmail");
      }
    }
    return personName.toString().trim();
  }

  /**
   * Returns the line right after the first line equal to the name, ignoring case, or null when
   * there is no such line or it is empty.
   */
  private String _getPotentialJobTitle(String personName,String text) {
    String newLine = "";
    BufferedReader reader = new BufferedReader(new StringReader(text));
    try {
      while ((newLine = reader.readLine()) != null) {
        if (personName.equalsIgnoreCase(newLine)) {
          String potentialTitle = reader.readLine();
          if (potentialTitle != null && potentialTitle.length() > 0) {
            return potentialTitle;
          }  
        }
      }
    }
    catch (Exception e) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.warning("Exception in _getPotentialJobTitle");
        }
    } 
    return null;
  }  

  /**
   * Returns an empty string when the pattern finds nothing in the address; otherwise it returns
   * the match, cut to its last dot-separated piece if it contains a dot.
   */
  private String _getOrganizationName(String emailAddress) {
    String organization = "";
    try {
        Pattern organizationRegexFromEmailPattern =
          Pattern.compile(organizationRegexFromEmail);
        Matcher organizationRegexFromEmailMatcher =
          organizationRegexFromEmailPattern.matcher(emailAddress);  
        if (organizationRegexFromEmailMatcher.find()) {
          if (organizationRegexFromEmailMatcher.group().contains(".")) {
            String[] orgHierarchy =
              organizationRegexFromEmailMatcher.group().split("[.]");
            organization = orgHierarchy[orgHierarchy.length - 1];
          }
          else {
            organization = organizationRegexFromEmailMatcher.group();
          }
        }
    }
    catch (Exception e) {
      if (logger.isLoggable(Level.WARNING)) {
          logger.warning("Exception in _getOrganizationName");
      }
    }
    return organization;
  }
  
  /**
   * Rebuilds the organization's displayed name. On each line, the first run of letters and spaces
   * is split into words. Each word that occurs inside the email-derived name, ignoring case, is
   * appended unless it is already in the result. With the name "acmecorp", the line "ACME Corp"
   * gives "ACME Corp".
   */
  private String _getOrganization(String organizationName,String text) {
    StringBuilder organization = new StringBuilder();
    String wordRegex = "[a-zA-Z\\s]+";
    Pattern pattern = Pattern.compile(wordRegex);
    BufferedReader reader = new BufferedReader(new StringReader(text));
    String newLine = "";
    try {
      while ((newLine = reader.readLine()) != null) {
        Matcher matcher = pattern.matcher(newLine);
        if (matcher.find()) {
          String[] words = matcher.group().split("\\s");
          for (String word : words) {
            if (organizationName.toLowerCase().contains(word.toLowerCase())) {
              if (!organization.toString().toLowerCase().contains(word.toLowerCase())) {
                organization.append(word+" ");
              }  
            }  
          }  
        }
      }
    } catch (Exception e) {
      if (logger.isLoggable(Level.WARNING)) {
          logger.warning("Exception in _getOrganization");
      }
    }
    return organization.toString().trim();
  }  
  
  /**
   * Returns the text strictly between the street line and the state. The match spans line breaks
   * (DOTALL) and is lazy, so the nearest following state ends it. Both values are quoted so their
   * characters count literally. A leading comma is removed, and no match gives an empty string.
   */
  private String _getAddressText(String text, String addressLine1, String state){
    StringBuilder addressText = new StringBuilder();
    try {
        String regexString = "(?<="+Pattern.quote(addressLine1)+")(.*?)(?="+Pattern.quote(state)+")";
        Pattern pattern = Pattern.compile(regexString, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
          addressText.append(matcher.group().trim());
        }  
    } catch (Exception e) {
      if (logger.isLoggable(Level.WARNING)) {
          logger.warning("Exception in _getAddressText");
      }
    }    
    return addressText.toString().replaceFirst("^,","");
  }
    
  /**
   * Exact keys are returned unchanged. Otherwise keywords within edit distance 2 are collected at
   * the smallest distance seen. None gives "", one gives that keyword, and a tie goes to the
   * keyword with the highest stored count, the first one found when counts are equal. "Manger" is
   * distance 1 from "Manager".
   */
  private String _findClosestMatchFromKeywordStore(String fieldName,String fieldValue) {
    String matchedFieldValue = "";
    int minEditDistance = 3;
    List<String> closestMatches = new ArrayList<String>();
    int distance;
    try {
        OfflineCache cache = new OfflineCache();
        // Maps each stored keyword for the field to its count.
        Map<String,Integer> keywords = cache.getKeywordsForField(fieldName);
        if (keywords.containsKey(fieldValue)) {
          return fieldValue;
        }
        for (String keyword : keywords.keySet() ) {
          distance = _calculateLevDistance(fieldValue,keyword);
          if (distance < minEditDistance) {
            minEditDistance = distance;
            closestMatches.clear();
            closestMatches.add(keyword);
          }
          else if (distance < 3 && distance == minEditDistance) {
            closestMatches.add(keyword);
          }
        }
        if (closestMatches.size() <= 0) {
          return "";
        }
        else if (closestMatches.size() == 1) {
         return closestMatches.get(0);
        }
        else {
          int maxOccurence = 0;
          for (int i=0; i<closestMatches.size();i++) {
            String closestMatch = closestMatches.get(i);
            if (keywords.get(closestMatch) > maxOccurence ) {
              maxOccurence = keywords.get(closestMatch);
              matchedFieldValue = closestMatch;
            }  
          }
        }
    }
    catch (Exception e) {
      if (logger.isLoggable(Level.WARNING)) {
          logger.warning("Exception in _findClosestMatchFromKeywordStore");
      }
    }    
    return matchedFieldValue;
  }
 
    /**
     * Returns the smallest of three values; when values are equal, whichever is returned has the
     * same number.
     */
    private int _levMin(int a, int b, int c) {
    if (a < b) {
      if (a < c) {
          return a;
        }
      else {
        return c;
      }  
    }
    else {
      if (b < c) {
          return b;
        }
      else {
        return c;
      }  
    }
  }
        
  /**
   * Levenshtein table: lev[i][j] is the edit distance between the first i source characters and
   * the first j target characters. The first row and column count pure inserts or deletes, and
   * every other cell takes the cheapest of delete, insert or substitute. "cat" to "cut" gives 1.
   */
  private int _calculateLevDistance(String source, String target) {
    int[][] lev = new int[source.length() + 1][target.length() + 1];
    for (int i = 0; i <= source.length(); i++) {
      for (int j = 0; j <= target.length(); j++) {
        if (i == 0 || j == 0) {
            lev[i][j] = (i > j ? i : j);
          }
        else {  
          lev[i][j] =
              _levMin(lev[i - 1][j] + 1, lev[i][j - 1] + 1,
                     lev[i - 1][j - 1] + (source.charAt(i - 1) == target.charAt(j - 1) ? 0 : 1));  
        }                   
      }
    }      
    return lev[source.length()][target.length()];
  }  
}
