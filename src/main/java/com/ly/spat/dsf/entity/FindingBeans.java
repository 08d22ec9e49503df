/*
 * Gson target for a control center service-find reply: a RouterResponse holds service groups, each
 * group a platform and a list of Result, and each Result its endpoints, tags and APIs. Fields
 * start with a capital letter because plain Gson maps JSON keys to field names unchanged, and Gson
 * fills them by reflection without setters.
 */
package com.ly.spat.dsf.entity;

import java.util.List;

/**
 * 控制中心服务发现的回复报文，字段名与请求一致（首字母大写）
 */
public class FindingBeans {

    public static class RouterResponse {

        /**
         * Null when the key is absent, since Gson leaves missing fields at their defaults.
         */
        private ServiceGroup[] ServiceGroups;

        private String Message;

        public ServiceGroup[] getServiceGroups() {
            return ServiceGroups;
        }

        public String getMessage() {
            return Message;
        }
    }

    public static class ServiceGroup {

        private int Code;

        private String Message;

        private String Platform;

        private List<Result> Result;

        public int getCode() {
            return Code;
        }

        public String getMessage() {
            return Message;
        }

        public String getPlatform() {
            return Platform;
        }

        public List<Result> getResult() {
            return Result;
        }
    }

    /**
     * 一个服务的发现结果
     */
    public static class Result {

        private int Code;

        private String Message;

        private String Uri;

        private String[] Endpoints;

        private String[] Tags;

        private List<ApiService> Apis;

        public int getCode() {
            return Code;
        }

        public String getMessage() {
            return Message;
        }

        public String getUri() {
            return Uri;
        }

        public String[] getEndpoints() {
            return Endpoints;
        }

        public String[] getTags() {
            return Tags;
        }

        public List<ApiService> getApis() {
            return Apis;
        }
    }

    public static class ApiService {

        private String Name;

        private List<String> Tags;

        /**
         * Null when absent; in HttpServiceTest these extra endpoints serve group calls made with
         * one of the API's tags.
         */
        private List<String> AdditionalEndpoints;

        public String getName() {
            return Name;
        }

        public List<String> getTags() {
            return Tags;
        }

        public List<String> getAdditionalEndpoints() {
            return AdditionalEndpoints;
        }
    }
}
