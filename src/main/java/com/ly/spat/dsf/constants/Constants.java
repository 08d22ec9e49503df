/*
 * Static constant holder whose only entry is an array of environment names.
 */
package com.ly.spat.dsf.constants;

public class Constants {

    /**
     * 使用不带环境前缀的服务组名的环境（生产）
     */
    public static final String[] ENV = {"product"};
}
