package org.welvelix.commons.api.notification.service;

import java.util.List;

/**
 * @goal retrieve list of all users in system for batch send mail
 *
 */
public interface SendAllRecipientProvider {
  
  /**
   * 
   * @param isFirstCall set true for starting session to iterate users
   * @param emailBodyHash hash value of email body
   * @param limitSize number of users to iterate
   * @return a list of targets
   */
  List<String> getRecipients(boolean isFirstCall, String emailBodyHash, int limitSize) ;
}
