/*
 * A mutable bean of a draft's fields, with getters and setters and no logic. Nothing checks the
 * values, so any field may be null or zero, as the empty constructor leaves them.
 */
package com.jalvetec.business.data;

/**
 * A project draft: stored locally by greenDAO (table DRAFT_ENTITY, with the path of its template JSON)
 * and listed by the server (without a local path). The id is the draft's key in both.
 */
public class DraftEntity {
    private String id;
    private String title;
    private String templateJsonPath;
    private String thumbnailUrl;
    private String templateId;
    private int styleId;
    private boolean isFromTemplate;
    private long time;
    private long date;

    /**
     * Leaves every field at its default: null strings, zero numbers and false.
     */
    public DraftEntity() {
    }

    /**
     * Sets all nine fields at once, in the order they are declared.
     */
    public DraftEntity(String id, String title, String templateJsonPath, String thumbnailUrl, String templateId,
                       int styleId, boolean isFromTemplate, long time, long date) {
        this.id = id;
        this.title = title;
        this.templateJsonPath = templateJsonPath;
        this.thumbnailUrl = thumbnailUrl;
        this.templateId = templateId;
        this.styleId = styleId;
        this.isFromTemplate = isFromTemplate;
        this.time = time;
        this.date = date;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    /**
     * Drafts listed by the server have no local path, so this may return null.
     */
    public String getTemplateJsonPath() { return templateJsonPath; }
    public void setTemplateJsonPath(String templateJsonPath) { this.templateJsonPath = templateJsonPath; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }
    public String getTemplateId() { return templateId; }
    public void setTemplateId(String templateId) { this.templateId = templateId; }
    public int getStyleId() { return styleId; }
    public void setStyleId(int styleId) { this.styleId = styleId; }
    /**
     * The getter is isFromTemplate and the setter setFromTemplate, so as a bean property the flag
     * is named fromTemplate.
     */
    public boolean isFromTemplate() { return isFromTemplate; }
    public void setFromTemplate(boolean fromTemplate) { isFromTemplate = fromTemplate; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public long getDate() { return date; }
    public void setDate(long date) { this.date = date; }
}
