/*
 * Callback receiving a detect-intent response or the exception raised.
 */
package com.bellaren.whatsresponder.dialogflow;

import com.google.cloud.dialogflow.v2beta1.DetectIntentResponse;

public interface ChatbotCallback {

    void OnChatbotResponse(DetectIntentResponse response,Exception e);
}
