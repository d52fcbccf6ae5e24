package com.dalritra.gof2d.sys;

/**
 * In-app purchase entry points that the engine drives.
 */
public interface IStoreActivity
{

	/** server 에 보내지 않은 transaction 이 있으면, true, 없으면 false 를 반환함. */
	public boolean	IAP_ExistUnprocessedTransaction	();

	/** IAP_ExistUnprocessedTransaction 가 true 가 경우, 결제시 사용한 transactionId 전송하여 서버에 보낸 이후에 transaction 을 제거함. */
	public void		IAP_RemoveUnprocessedTransaction(String transactionId);


	public void IAP_Purchase(String product_id, String developer_payload, String contract_id);


	/**
	 * Extended purchase form that adds subscription, charge type and order id.
	 */
	public void IAP_Purchase(boolean subscription, String product_id, String developer_payload, String contract_id,
			int charge_type, String orderId);

	public void goDownloadStore(String kakao_from_user_id);
}
