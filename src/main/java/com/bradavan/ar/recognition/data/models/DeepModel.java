/*
 * Carries one recognition model's metadata: id, code, local and server hashes, update and download
 * dates, url, quantized flag, input shape (height, width, channel, batch) and class names, the
 * same set as the RecognitionModels columns that the storage helper creates. Besides plain getters
 * and setters, the class list can be given as a list or as text. Text is parsed into a new list,
 * and getListClassAsString turns the list back into comma-joined text that parses to the same
 * list.
 */
package com.bradavan.ar.recognition.data.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DeepModel {
    private int _id;
    private String _code;
    private String _localHash;
    private String _serverHash;
    private Date _updateDate;
    private Date _downloadDate;
    private String _url;
    private boolean _isQuantized;
    int _height;
    int _width;
    int _channel;
    int _batch;
    /**
     * Null after the no-argument constructor, so getListClassAsString throws until a list is set.
     */
    List<String> _listClass;

    public DeepModel() {
    }

    public DeepModel(int id, String code, String localHash, String serverHash,
                    Date updateDate, Date downloadDate, String url, boolean isQuantized, int height, int width, int channel, int batch, List<String> listClass) {

        _id = id;
        _code = code;
        _localHash = localHash;
        _serverHash = serverHash;
        _updateDate = updateDate;
        _downloadDate = downloadDate;
        _url = url;
        _isQuantized = isQuantized;
        _height = height;
        _width = width;
        _channel = channel;
        _batch = batch;
        _listClass = listClass;
    }

    public DeepModel(int id, String code, String localHash, String serverHash,
                    Date updateDate, Date downloadDate, String url, boolean isQuantized, int height, int width, int channel, int batch, String listClass) {
        _id = id;
        _code = code;
        _localHash = localHash;
        _serverHash = serverHash;
        _updateDate = updateDate;
        _downloadDate = downloadDate;
        _url = url;
        _isQuantized = isQuantized;
        _height = height;
        _width = width;
        _channel = channel;
        _batch = batch;
        // Splits on any of [ ] " , and space, so both ["cat", "dog"] and cat,dog give cat and dog;
        // a name holding one of these characters is cut into several entries, and a null listClass
        // throws NullPointerException.
        _listClass = new ArrayList(Arrays.asList(listClass.split("[\\[\",\\] ]")));
        // Adjacent separators, such as the leading [ and quote, leave empty strings, and removeAll
        // drops every one of them.
        _listClass.removeAll(Arrays.asList(""));
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    public String getCode() {
        return _code;
    }

    public void setCode(String code){
        _code = code;
    }

    public String getLocalHash() {
        return _localHash;
    }

    public void setLocalHash(String localHash){
        _localHash = localHash;
    }

    public String getServerHash() {
        return _serverHash;
    }

    public void setServerHash(String serverHash){
        _serverHash = serverHash;
    }

    public Date getUpdateDate(){
        return _updateDate;
    }

    public void setUpdateDate(Date updateDate){
        _updateDate = updateDate;
    }

    public Date getDownloadDate(){
        return _downloadDate;
    }

    public void setDownloadDate(Date downloadDate){
        _downloadDate = downloadDate;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url){
        _url = url;
    }

    public boolean getQuantized() {
        return _isQuantized;
    }

    public void setQuantized(boolean isQuantized){
        _isQuantized = isQuantized;
    }

    public int getHeight() {
        return _height;
    }

    public void setHeight(int height){
        _height = height;
    }

    public int getWidth() {
        return _width;
    }

    public void setWidth(int width){
        _width = width;
    }
    public int getChannel() {
        return _channel;
    }

    public void setChannel(int channel){
        _channel = channel;
    }

    public int getBatch() {
        return _batch;
    }

    public void setBatch(int batch){
        _batch = batch;
    }

    public List<String> getListClass() {
        return _listClass;
    }

    /**
     * Joins with commas only, with no brackets or quotes, and an empty list gives an empty string.
     */
    public String getListClassAsString(){
        return TextUtils.join(",", _listClass);
    }
    /**
     * Stores the given list itself, so later changes the caller makes show through getListClass.
     */
    public void setListClass(List<String> listClass){
        _listClass = listClass;
    }

    /**
     * Uses the same parsing and empty-entry removal as the string constructor, and replaces the
     * list rather than editing it.
     */
    public void setListClass(String listClass){
        _listClass = new ArrayList(Arrays.asList(listClass.split("[\\[\",\\] ]")));
        _listClass.removeAll(Arrays.asList(""));
    }
}
