/*
 * Spring MVC advice that catches exceptions thrown by controllers, writes them to the log, and
 * returns an error view name. It chooses a page or JSON view based on the X-Requested-With header.
 */
package com.cytalix.util;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.NoHandlerFoundException;

/*  
 * 컨트롤러 예외 발생시 로그를 남기고, ajax 요청 여부에 따라 에러 화면 또는 에러 JSON 뷰를 반환함
 */   
@ControllerAdvice
public class ExceptionControllerAdvice {

	Logger log = LoggerFactory.getLogger( this.getClass().getName() ) ;
	
	
	/**
	 * Catches any exception without a more specific handler and still answers 200 OK, so clients
	 * must read the error view's content to detect failure.
	 */
	@ExceptionHandler(Exception.class)
	@ResponseStatus(HttpStatus.OK)
	public String error(HttpServletRequest req , Exception e) {
		log.error("ERROR ::: " ,  e );
		
		// ajax 인지 체크 
		boolean isAjax = "XMLHttpRequest".equals(req.getHeader("X-Requested-With")) ;
		// The header must match "XMLHttpRequest" exactly; a missing header is null, so such
		// requests get the HTML page.
		if( !isAjax ) {
			return "admin/common/error" ;
		}else {
			return "admin/common/errorJson";
		}
	}
	
	
	/**
	 * Spring picks this more specific handler for NoHandlerFoundException, which sets status 404
	 * and chooses the view the same way.
	 */
	@ExceptionHandler(NoHandlerFoundException.class)
	@ResponseStatus(HttpStatus.NOT_FOUND)
	public String error404(HttpServletRequest req , Exception e) {
		log.error("ERROR ::: " ,  e );
		
		// ajax 인지 체크 
		boolean isAjax = "XMLHttpRequest".equals(req.getHeader("X-Requested-With")) ;
		if( !isAjax ) {
			return "admin/common/error" ;
		}else {
			return "admin/common/errorJson";
		}
	}
	
	
}
