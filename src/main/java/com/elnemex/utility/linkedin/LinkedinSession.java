/*
 * Keeps one process-wide session holding the access token, the member id and the last fetched
 * profile, and issues LinkedIn v2 REST calls as GsonRequests on its own Volley queue.
 * createVolleyQueue must run first, or each request is built and then dropped without any
 * callback. setAccessToken must run before a request is built, since the token is copied into its
 * Authorization header at that moment. Each public call pairs a request with an anonymous callback
 * that unpacks the typed result and forwards it to a small listener interface. sharePost needs the
 * member id, taken from an earlier getInfoUser or from setLinkedinId.
 */
package com.elnemex.utility.linkedin;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnemex.utility.linkedin.model.LinkedinEmail;
import com.elnemex.utility.linkedin.model.LinkedinProfilePic;
import com.elnemex.utility.linkedin.model.LinkedinUserV2;

public class LinkedinSession {
    private static LinkedinSession linkedinSession = null;
    private RequestQueue volleyQueue;
    private String accessToken;
    private String linkedinId;
    private LinkedinUserV2 currentLinkedinUser;

    private LinkedinSession() {}

    /**
     * Created lazily on the first call and kept in a static field for the life of the process.
     */
    public static LinkedinSession getInstance() {
        if (linkedinSession == null) {
            linkedinSession = new LinkedinSession();
        }
        return linkedinSession;
    }

    /**
     * Each call creates and starts a new queue, and later requests are added to that one.
     */
    public void createVolleyQueue(Context context) {
        volleyQueue = Volley.newRequestQueue(context);
    }

    public String getLinkedinId() {
        return linkedinId;
    }

    public void setLinkedinId(String linkedinId) {
        this.linkedinId = linkedinId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void getInfoUser(UserListener listener) {
        getInfoUserRequest(listener);
    }

    /**
     * Fetches the member's email address and passes it to listener.onSuccess, or calls
     * listener.onError on a failed request or an unexpected reply.
     */
    public void getEmail(final EmailListener listener) {
        GsonRequest.GsonCallbackResponse getEmailCallbackResponse = new GsonRequest.GsonCallbackResponse() {
            @Override
            public void onSuccess(Object response, String url, String tag) {
                Log.d("getEmail (s)", "ok!");
                if (response instanceof LinkedinEmail) {
                    LinkedinEmail.LinkedinEmailElements[] elements = ((LinkedinEmail) response).getElements();
                    // Only the first element's address is used. An empty list, or a reply of
                    // another type, falls through to onError below.
                    if (elements.length > 0) {
                        String email = elements[0].getHandleDetails().getEmailAddress();
                        if (listener != null) {
                            listener.onSuccess(email);
                            // The return keeps a successful lookup from also reaching onError.
                            return;
                        }
                    }
                }
                if (listener != null) {
                    listener.onError();
                }
            }

            @Override
            public void onError(VolleyError error, String url, String tag) {
                if (error != null && error.networkResponse != null) {
                    Log.e("getEmail (e)", new String(error.networkResponse.data));
                } else {
                    Log.e("getEmail (e)", "errore");
                }
                if (listener != null) {
                    listener.onError();
                }
            }
        };

        // The projection asks for each element's expanded handle, which is where the address is
        // read from.
        String linkedinUrl = "https://api.linkedin.com/v2/emailAddress?q=members&projection=(elements*(handle~))";
        GsonRequest<LinkedinEmail> getEmailRequest = new
                GsonRequest<LinkedinEmail>(
                Request.Method.GET,
                linkedinUrl, getEmailCallbackResponse, new TypeToken<LinkedinEmail>() {
        }.getType(), "email");
        // The token is read now, so a later setAccessToken does not affect this request.
        getEmailRequest.addHeader("Authorization", "Bearer " + accessToken);
        // Without a queue nothing is sent and the listener is never called.
        if (volleyQueue != null) {
            volleyQueue.add(getEmailRequest);
        }
    }

    /**
     * The LinkedinUserV2 type makes GsonRequest decode the reply with LinkedinUserDeserializer.
     */
    private void getInfoUserRequest(final UserListener listener) {
        GsonRequest.GsonCallbackResponse infoProfileCallbackResponse = new GsonRequest.GsonCallbackResponse() {
            @Override
            public void onSuccess(Object response, String url, String tag) {
                if (response instanceof LinkedinUserV2) {
                    LinkedinUserV2 linkedinUser = (LinkedinUserV2) response;
                    // Kept so that sharePost can take the author id from it.
                    currentLinkedinUser = linkedinUser;
                    if (listener != null) {
                        listener.onSuccess(linkedinUser);
                    }
                }
            }

            @Override
            public void onError(VolleyError error, String url, String tag) {
                if (error.networkResponse != null) {
                    Log.e("getInfoUserRequest (e)", new String(error.networkResponse.data));
                } else {
                    Log.e("getInfoUserRequest (e)", "errore");
                }
                if (listener != null) {
                    listener.onError();
                }
            }
        };

        // The projection asks for the id, both name fields and the picture's display image
        // elements, which are the fields LinkedinUserDeserializer reads.
        String infoProfileUrlResponse =
                "https://api.linkedin.com/v2/me?projection=(id,firstName,lastName,profilePicture(displayImage~:playableStreams))";

        GsonRequest<LinkedinUserV2> infoProfileRequest = new GsonRequest<LinkedinUserV2>(
                Request.Method.GET,
                infoProfileUrlResponse,
                infoProfileCallbackResponse,
                new TypeToken<LinkedinUserV2>() {}.getType(), "user_me");
        infoProfileRequest.addHeader("Authorization", "Bearer " + accessToken);
        if (volleyQueue != null) {
            volleyQueue.add(infoProfileRequest);
        }
    }

    /**
     * Publishes text as a public post by the signed-in member. The id from the last fetched
     * profile overrides any id set by hand. With no id at all, the method returns without calling
     * the listener.
     */
    public void sharePost(String text, final ShareListener listener) {
        if (currentLinkedinUser != null) {
            linkedinId = currentLinkedinUser.getId();
        }
        if (linkedinId == null || linkedinId.isEmpty()) {
            return;
        }

        GsonRequest.GsonCallbackResponse sharePostCallback = new GsonRequest.GsonCallbackResponse() {
            @Override
            public void onSuccess(Object response, String url, String tag) {
                Log.d("onSuccess", "success!");
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onError(VolleyError error, String url, String tag) {
                if (error != null && error.networkResponse != null) {
                    Log.d("onError", new String(error.networkResponse.data));
                } else {
                    Log.d("onError", "errore");
                }
                if (listener != null) {
                    listener.onError();
                }
            }
        };

        String sharePostUrl = "https://api.linkedin.com/v2/ugcPosts";

        // The reply is decoded as LinkedinAuthModel only to satisfy GsonRequest. The callback
        // ignores it and treats any success as a published post.
        GsonRequest<LinkedinAuthActivity.LinkedinAuthModel> sharePostRequest = new GsonRequest<>(
                Request.Method.POST,
                sharePostUrl,
                sharePostCallback,
                new TypeToken<LinkedinAuthActivity.LinkedinAuthModel>() {
                }.getType(), "share");

        sharePostRequest.addHeader("Authorization", "Bearer " + accessToken);
        sharePostRequest.addHeader("X-Restli-Protocol-Version", "2.0.0");
        // Makes GsonRequest report application/json as the content type for the raw body added
        // below.
        sharePostRequest.setJsonBody(true);
        // the post text is written as an escaped JSON string literal
        String body = "{\n" +
                "    \"author\": \"urn:li:person:" + linkedinId + "\",\n" +
                "    \"lifecycleState\": \"PUBLISHED\",\n" +
                "    \"specificContent\": {\n" +
                "        \"com.linkedin.ugc.ShareContent\": {\n" +
                "            \"shareCommentary\": {\n" +
                "                \"text\": " + new Gson().toJson(String.valueOf(text)) + "\n" +
                "            },\n" +
                "            \"shareMediaCategory\": \"NONE\"\n" +
                "        }\n" +
                "    },\n" +
                "    \"visibility\": {\n" +
                "        \"com.linkedin.ugc.MemberNetworkVisibility\": \"PUBLIC\"\n" +
                "    }\n" +
                "}";
        // In the body above, the text say "hi" is written as "say \"hi\"". A null text is sent as
        // the word null in quotes, through String.valueOf.
        sharePostRequest.addBody(body);
        // A post gets 60 seconds instead of the 30-second default set in the GsonRequest
        // constructor.
        sharePostRequest.setTimeout(60);
        if (volleyQueue != null) {
            volleyQueue.add(sharePostRequest);
        }
    }

    /**
     * Fetches only the picture part of the member profile and passes the first identifier found to
     * listener.onSuccess.
     */
    public void getProfilePhoto(final ProfilePhotoListener listener) {
        GsonRequest.GsonCallbackResponse linkedinProfilePicCallback = new GsonRequest.GsonCallbackResponse() {
            @Override
            public void onSuccess(Object response, String url, String tag) {
                if (response instanceof LinkedinProfilePic) {
                    // Takes the first element and the first identifier, whereas
                    // LinkedinUserDeserializer takes the last of each.
                    // A member without a picture has no profilePicture: that, or a missing part, ends in onError.
                    LinkedinProfilePic.LinkedinProfilePicMeta picture = ((LinkedinProfilePic)response).getProfilePicture();
                    // A null at any step on the path from profilePicture to its display image
                    // elements leaves elements null and leads to onError.
                    LinkedinProfilePic.Elements[] elements = picture == null || picture.getDisplayImage() == null ? null : picture.getDisplayImage().getElements();
                    if (elements != null && elements.length > 0) {
                        LinkedinProfilePic.Identifier[] identifiers = elements[0].getIdentifiers();
                        if (identifiers != null && identifiers.length > 0) {
                            String profilePic = identifiers[0].getIdentifier();
                            if (listener != null) {
                                listener.onSuccess(profilePic);
                                return;
                            }
                        }
                    }
                }
                if (listener != null){
                    listener.onError();
                }
            }

            @Override
            public void onError(VolleyError error, String url, String tag) {
                // Error details are discarded here; the listener only learns that the request
                // failed.
                if (listener != null) {
                    listener.onError();
                }
            }
        };
        String profilePicUrl = "https://api.linkedin.com/v2/me?projection=(profilePicture(displayImage~:playableStreams))";
        GsonRequest<LinkedinProfilePic> profilePicRequest = new GsonRequest<>(
                Request.Method.GET,
                profilePicUrl,
                linkedinProfilePicCallback,
                new TypeToken<LinkedinProfilePic>() {}.getType(),
                "profile_picture"
        );
        profilePicRequest.addHeader("Authorization", "Bearer " + accessToken);
        profilePicRequest.addHeader("X-Restli-Protocol-Version", "2.0.0");
        if (volleyQueue != null) {
            volleyQueue.add(profilePicRequest);
        }
    }


    /**
     * Listeners are optional: every callback in this class checks for null before calling them.
     */
    public interface UserListener {
        void onSuccess(LinkedinUserV2 user);
        void onError();
    }

    public interface EmailListener {
        void onSuccess(String email);
        void onError();
    }

    public interface ShareListener {
        void onSuccess();
        void onError();
    }

    public interface ProfilePhotoListener {
        void onSuccess(String profilePhotoUrl);
        void onError();
    }
}
