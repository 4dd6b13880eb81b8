package com.pririZa.clear.database.entity;

import com.orm.SugarRecord;

/**
 * The AES key (Base64) of one chat, stored in the Sugar ORM table. chatType is
 * SecurityHelper.CHAT_TYPE_CONVERSATION or CHAT_TYPE_GROUP and chatId the conversation or group id.
 */
public class SecurityKey extends SugarRecord {
    private String key;
    private long chatId;
    private String chatType;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }
}
