/*
 * Holds a status result made of a message string and a return-code string, through plain getters
 * and setters on a nested Status class; nothing here checks or parses either value.
 */
package com.elvifen;

public class WineCom
{
    private Status mStatus;

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status mStatus) {
        this.mStatus = mStatus;
    }
    
    public static class Status {
        
        private String mMessages;
        
        private String mReturnCode;

        public String getMessages() {
            return mMessages;
        }

        public void setMessages(String mMessages) {
            this.mMessages = mMessages;
        }

        public String getReturnCode() {
            return mReturnCode;
        }

        public void setReturnCode(String mReturnCode) {
            this.mReturnCode = mReturnCode;
        }
    }
}
