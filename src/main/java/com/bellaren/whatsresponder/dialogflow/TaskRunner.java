/*
 * Runs a Dialogflow detect-intent call on a single background thread and hands the response, or
 * the exception it raised, to a ChatbotCallback on the Android main thread. The four-argument
 * constructor supplies the callback, session, client and query input that executeChat reads from
 * the worker thread. Because the executor has one thread, executeChat and executeTask calls on the
 * same instance run one after another in submission order.
 */
package com.bellaren.whatsresponder.dialogflow;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.cloud.dialogflow.v2beta1.DetectIntentRequest;
import com.google.cloud.dialogflow.v2beta1.DetectIntentResponse;
import com.google.cloud.dialogflow.v2beta1.QueryInput;
import com.google.cloud.dialogflow.v2beta1.QueryParameters;
import com.google.cloud.dialogflow.v2beta1.SessionName;
import com.google.cloud.dialogflow.v2beta1.SessionsClient;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskRunner {

    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whichever thread created
     * this object.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private SessionName session;
    private SessionsClient sessionsClient;
    private QueryInput queryInput;
    private ChatbotCallback chatbotCallback;

    /**
     * Set on the worker thread when building or sending the request throws, then handed to the
     * callback alongside the response.
     */
    Exception exception;

    /**
     * Leaves callback, session, client and input null, so executeChat needs the other constructor;
     * executeTask works with either.
     */
    public TaskRunner() {


    }

    public TaskRunner(ChatbotCallback chatbotCallback, SessionName session, SessionsClient sessionsClient, QueryInput queryInput) {
        this.chatbotCallback = chatbotCallback;
        this.session = session;
        this.sessionsClient = sessionsClient;
        this.queryInput = queryInput;
    }


    public void executeChat() {
        Log.i("Task Runner","execute");
        executor.execute(new Runnable() {
            @Override
            public void run() {

                DetectIntentResponse result = null;
                try {
                    QueryParameters queryParameters = QueryParameters.newBuilder()
                            .addKnowledgeBaseNames("developer")
                            .build();
                    DetectIntentRequest.Builder builder = DetectIntentRequest.newBuilder()
                            .setSession(session.toString())
                            .setQueryInput(queryInput);

                    // Blocking network call on the worker thread; if it or the request building
                    // throws, result stays null.
                    result = sessionsClient.detectIntent(builder.build());

                } catch (Exception e) {

                    e.printStackTrace();
                    exception = e;
                }

                // deliver the result on the main thread
                final DetectIntentResponse finalResponse = result;
                // Posting moves delivery to the main thread, so the callback never runs on the
                // worker.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        chatbotCallback.OnChatbotResponse(finalResponse,exception);
                    }

                });

            }
        });

    }

    /**
     * Queues an arbitrary task behind any pending chat request on the same worker thread.
     */
    public void executeTask(Runnable runnable){
        Log.d("Task Runner","task");
        executor.execute(runnable);
    }

}
