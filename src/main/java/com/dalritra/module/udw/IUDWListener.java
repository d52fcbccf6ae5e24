package com.dalritra.module.udw;

/**
 * The result codes match AppUpdateRequestTask's RESULT_ constants.
 */
public interface IUDWListener {
/**<br>
 * UDW를 통한 업데이트 작업 결과 값을 받는 콜백.
 * @param resultCode (정수) 아래 결과를 확인하세요.<br>
 * 			0	Error 없이 업데이트 완료<br>
 * 			1	수정사항 없음<br>
 * 		   -1	업데이트 도중 에러가 발생<br>
 * 		    2	업데이트 하지 않기로 선택<br>
 * @param resultMessage (string) 결과 메시지
 */
public void OnUDWFinished(int resultCode, String resultMessage);
}
