/*
 * Builds and sends the email sent after a profile run succeeds. sendProfileRunSuccessNotification
 * checks the profile's notification settings and fills a placeholder map from the profile and its
 * run record. It then passes the map to sendNotification, which reads a classpath template,
 * substitutes the placeholders and hands the message to the static dispatcher. The dispatcher is
 * static but is assigned through an instance setter, so setDispatcher must have been called on
 * some instance before any send. Host and port values come from system properties; only the
 * runtime-specific ones are cached in static fields.
 */
package com.pb.spectrum.profiling.notification;

import com.pb.spectrum.api.notifications.NotificationDispatcher;
import com.pb.spectrum.api.notifications.NotificationDispatcherException;
import com.pb.spectrum.api.notifications.NotificationMessage;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Handles profile related notification.
public class NotificationManager {
	/**
	 * System property keys read by getPortNumber and getHostName; the runtime keys take precedence
	 * over the fallbacks.
	 */
	private static final String SPECTRUM_RUNTIME_PORT_KEY = "spectrum.runtime.port";
	private static final String SPECTRUM_RUNTIME_HOSTNAME_KEY = "spectrum.runtime.hostname";
	private static final String SPECTRUM_CONTAINER_HTTP_PORT = "spectrum.http.port";
	
	/**
	 * Shared by every caller of the static send path; sendNotification calls it directly, so it
	 * must be set first.
	 */
	private static NotificationDispatcher dispatcher;
	private static Log log = LogFactory.getLog(NotificationManager.class);
    /**
     * Cached lookups; they are filled only from the runtime system properties, so fallback values
     * are recomputed on every call.
     */
    private static String HOST_NAME;
    private static String PORT_NO;
    
	/**
	 * Although this is an instance method, it writes the static field, so one call affects all
	 * notifications sent afterwards.
	 */
	public void setDispatcher(NotificationDispatcher dispatcher) {
		NotificationManager.dispatcher = dispatcher;
	}
	
	// Loads the email template resource, replaces its placeholders and sends the message.
	private static void sendNotification(Map<String, String> placeholdersMap, String subject, List<String> emailIds, String templateName) {
		// The relative name resolves against this class's package, under emailtemplates/, and
		// try-with-resources closes the stream afterwards.
		try (InputStream inputStream = NotificationManager.class.getResourceAsStream("emailtemplates/" + templateName)) {
			StringWriter writer = new StringWriter();
			IOUtils.copy(inputStream, writer, "UTF-8");
			String emailString = writer.toString();
			// StrSubstitutor replaces ${key} tokens with values from the map; tokens with no
			// matching entry are left in the text unchanged.
			StrSubstitutor sub = new StrSubstitutor(placeholdersMap);
			String emailBody = sub.replace(emailString);
			
			NotificationMessage message = new NotificationMessage();
			message.setSubject(subject);
			message.setMessage(emailBody);
			message.setDestinations(emailIds);
			dispatcher.send(message);
			
		} catch (NotificationDispatcherException e) {
			log.error("Error sending mail, check mail server configuration...");
			log.error(e.getMessage());
		} catch (IOException e) {
			log.error("Error processing email template...");
			log.error(e.getMessage());
		}
		
	}

	public static void sendProfileRunSuccessNotification(ProfileEntity profileEntity,
			ProfileRuntimeEntity profileRuntimeEntity, long totalRecordsProcessed) {
		// Mail is sent only when a notification config exists, is enabled and lists at least one
		// address; otherwise the method returns without sending.
		if (profileEntity.getNotification() != null
				&& profileEntity.getNotification().isEnable()
				&& profileEntity.getNotification().getEmailIds() != null
				&& profileEntity.getNotification().getEmailIds().size() > 0) {
			String subject = "Profile " + profileEntity.getName()
					+ " executed successfully";

			Map<String, String> placeholdersMap = new HashMap<>();
			placeholdersMap.put("profileName", profileEntity.getName());
			placeholdersMap.put("runId",
					Long.toString(profileRuntimeEntity.getProfileRunId()));
			placeholdersMap.put("user",
					profileRuntimeEntity.getSubmittedByUserId());
			placeholdersMap.put("starttime",
					new Date(profileRuntimeEntity.getStartTime()).toString());
			placeholdersMap.put("endTime",
					new Date(profileRuntimeEntity.getCompletedTime())
							.toString());
			// The run times are epoch milliseconds, so their difference is the run length in
			// milliseconds, formatted by getTimeDuration.
			String duration = getTimeDuration(profileRuntimeEntity
					.getCompletedTime()
					- profileRuntimeEntity.getStartTime());
			placeholdersMap.put("duration", duration);
			placeholdersMap.put("dataSource", profileEntity.getSourceConfig()
					.getDataSource());
			placeholdersMap.put("numberOfTables",
					Integer.toString(profileEntity.getSourceConfig().getTables()
							.size()));
			placeholdersMap.put("numberOfRecords",
					Long.toString(totalRecordsProcessed));
			placeholdersMap.put("hostName", getHostName());
			placeholdersMap.put("portName", getPortNumber());
			placeholdersMap.put("profileId", profileEntity.getProfileId());

			sendNotification(placeholdersMap, subject,
					profileEntity.getNotification().getEmailIds(),
					"ProfileRunSuccessNotification.txt");
		}

	}
    
    private static String getPortNumber(){
    	// This is the placeholder text returned when neither port property is set.
    	String portNumber = "<port>";
    	if(PORT_NO != null){
    		return PORT_NO;
    	}else{
    		Properties props = System.getProperties();
    		String runtimePort = props.getProperty(SPECTRUM_RUNTIME_PORT_KEY);
    		// Only the runtime port is cached; the container HTTP port is re-read on each call and
    		// never stored in PORT_NO.
    		if(runtimePort != null){
    			PORT_NO = runtimePort;
    			return PORT_NO;
    		}else{
    			String configuredPort = props.getProperty(SPECTRUM_CONTAINER_HTTP_PORT);
    			if(configuredPort != null)
    				return configuredPort;
    			else
    				return portNumber;
    		}
    	}
    	
    }
    
    private static String getHostName(){
    	String hostName = "<server>";
    	if(HOST_NAME != null){
    		return HOST_NAME;
    	}else{
    		Properties props = System.getProperties();
    		String runtimeHost = props.getProperty(SPECTRUM_RUNTIME_HOSTNAME_KEY);
    		if(runtimeHost != null){
    			HOST_NAME = runtimeHost;
    			return HOST_NAME;
    		}else{
    			// The local host name is not cached, so the lookup repeats on every call; if it
    			// fails, "<server>" is returned.
    			try{
    				return InetAddress.getLocalHost().getHostName();
    			}catch(UnknownHostException e){
    				log.error("Error resoving server host name");
    				log.error(e.getMessage());
    			}
    			
    			return hostName;
    		}
    	}
    } 
	
	/**
	 * Formats milliseconds as HH:MM:SS by wrapping seconds and minutes at 60 and leaving hours
	 * unwrapped. For example, 3,725,000 ms gives 3725 % 60 = 5, 62 % 60 = 2 and 1 hour, producing
	 * "01:02:05". leftPad only pads to two characters, so 100 hours prints as "100".
	 */
	private static String getTimeDuration(long duration) {
        String diffInSeconds = StringUtils.leftPad(Long.toString(TimeUnit.MILLISECONDS.toSeconds(duration) % 60), 2, '0');
        String diffInMinutes = StringUtils.leftPad(Long.toString(TimeUnit.MILLISECONDS.toMinutes(duration) % 60), 2, '0');
        String diffInHours = StringUtils.leftPad(Long.toString(TimeUnit.MILLISECONDS.toHours(duration)), 2, '0');
        
        return diffInHours + ":" + diffInMinutes + ":" + diffInSeconds;
	}
	

}
