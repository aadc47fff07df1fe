/*
 * Plain record of one payment order: which product paid, its status, order type, amount, linked
 * business id and the accounts involved. The int constants give the codes for payproduct, status
 * and type, and the full constructors start every new order at STATUS_NO with version 0 and both
 * timestamps set to the creation time.
 */
package com.tool.payment.model;

import java.util.Date;

public class PayOrder{
	/**
	 * Codes stored in payproduct; the constructors take them as Integer and do not check them
	 * against this list.
	 */
	public static final int PAYPRODUCT_WEIXIN=1;//微信支付
	
	public static final int PAYPRODUCT_ALIPAY=2;//支付宝支付
	
	public static final int PAYPRODUCT_ACCOUNT=3;//账户支付
	
	/**
	 * Codes stored in status; only STATUS_NO is assigned here, and changes go through setStatus.
	 */
	public static final int STATUS_NO=1;//未支付
	
	public static final int STATUS_SUCCESS=2;//成功
	
	public static final int STATUS_CANCEL=3;//取消
	
	public static final int STATUS_FAIL=4;//失败
	
	/**
	 * Codes stored in type, separate from the product and status codes.
	 */
	public static final int TYPE_USERPAY=100;//普通用户支付订单
	
	public static final int TYPE_REFUNDTOUSER=200;//退款给用户

	/**
	 * pk
	 */
	private Long id;
	
	/**
	 * 创建时间
	 */
	private Date createtime;
	
	/**
	 * 版本号
	 */
	private Integer version;
	
	/**
	 * 支付产品：微信，支付宝
	 */
	private Integer payproduct;
	
	/**
	 * 支付状态：未支付、支付成功、取消、支付失败
	 */
	private Integer status;
	
	/**
	 * 订单类型
	 */
	private Integer type;
	
	/**
	 * 关联业务id
	 */
	private Long workid;
	
	/**
	 * 金额
	 */
	private Integer money;
	
	/**
	 * 支付账号：微信openid或支付宝账号
	 */
	private String payaccount;
	
	/**
	 * 操作用户id
	 */
	private Long operateid;
	
	/**
	 * 更新时间
	 */
	private Date updatetime;
	
	/**
	 * 外部订单号
	 */
	private String outtradeno;
	
	
	/**
	 * Leaves every field null, including version and status, for callers that fill the order by
	 * setters.
	 */
	public PayOrder(){
		
	}
	
	public PayOrder(Long id){
		this.id=id;
	}
	
	/**
	 * updatetime is given the same Date object as createtime, so both read the same instant.
	 * outtradeno is not set by either full constructor and stays null until setOuttradeno.
	 */
	public PayOrder(Long id,Integer payproduct,Integer type,Long workid,Integer money,String payaccount,Long operateid){
		this.id=id;
		this.createtime=new Date();
		this.updatetime=this.createtime;
		this.version=0;
		this.payproduct=payproduct;
		this.status=STATUS_NO;
		this.workid=workid;
		this.money=money;
		this.payaccount=payaccount;
		this.operateid=operateid;
		this.type=type;
	}
	
	/**
	 * Same as the constructor above except payaccount is left null.
	 */
	public PayOrder(Long id,Integer payproduct,Integer type,Long workid,Integer money,Long operateid){
		this.id=id;
		this.createtime=new Date();
		this.updatetime=this.createtime;
		this.version=0;
		this.payproduct=payproduct;
		this.status=STATUS_NO;
		this.workid=workid;
		this.money=money;
		this.operateid=operateid;
		this.type=type;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public Integer getPayproduct() {
		return payproduct;
	}

	public void setPayproduct(Integer payproduct) {
		this.payproduct = payproduct;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Long getWorkid() {
		return workid;
	}

	public void setWorkid(Long workid) {
		this.workid = workid;
	}

	public Integer getMoney() {
		return money;
	}

	public void setMoney(Integer money) {
		this.money = money;
	}

	public String getPayaccount() {
		return payaccount;
	}

	public void setPayaccount(String payaccount) {
		this.payaccount = payaccount;
	}

	public Long getOperateid() {
		return operateid;
	}

	public void setOperateid(Long operateid) {
		this.operateid = operateid;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Date getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(Date updatetime) {
		this.updatetime = updatetime;
	}

	public String getOuttradeno() {
		return outtradeno;
	}

	public void setOuttradeno(String outtradeno) {
		this.outtradeno = outtradeno;
	}
	
}
