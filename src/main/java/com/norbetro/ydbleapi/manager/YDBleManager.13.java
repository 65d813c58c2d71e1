package com.norbetro.ydbleapi.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.norbetro.ydbleapi.bean.FingerPrintInfo;
import com.norbetro.ydbleapi.bean.FpTemplateResponse;
import com.norbetro.ydbleapi.bean.GetNFCListRsp;
import com.norbetro.ydbleapi.bean.LockNFCInfo;
import com.norbetro.ydbleapi.bean.YDPermission;
import com.norbetro.ydbleapi.blecallback.YDBleCallback;
import com.norbetro.ydbleapi.http.HttpManager;
import com.norbetro.ydbleapi.httpclient.HttpInterface;
import com.norbetro.ydbleapi.httpclient.HttpMethod;
import com.norbetro.ydbleapi.util.FileUtils;
import com.norbetro.ydbleapi.util.MyLogger;
import com.norbetro.ydbleapi.util.SPUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class YDBleManager implements BluetoothAdapter.LeScanCallback {

	private String TAG = YDBleManager.class.getSimpleName();

	/**
	 * Static, so this value and the update type below are shared by every instance.
	 */
	private static String mAddFingerprintBindUser = "";
	private static int mUpdateFingerprintType = 1;
	private static HttpMethod mHttpMethod = new HttpMethod();
	public Context mContext = null;
	private YDBleCallback.OperateFpCallback mOperateFpCallback = null;
	private YDBleCallback.OperateNFCCallback mOperateNFCCallback = null;
	/**
	 * 默认值为0，不走分支
	 */
	private int mActionMode = 0;
	public String mDeviceId = "";
	private String mCurUuid = "";
	private String mCurTranskey = "";
	/**
	 * 加密key
	 */
	public String mEncryptKey;
	private boolean mIsUseNewProtocol;
	/**
	 * NFC数据列表
	 */
	private ArrayList<LockNFCInfo> mLocalNFCList = new ArrayList<>();
	private ArrayList<FingerPrintInfo> mFingerPrintList = new ArrayList<>();
	private FingerPrintInfo mFingerPrintInfo;
	/**
	 * 指纹模板文件地址
	 */
	private String mFingerprintTemplatePath;
	/**
	 * 指纹模板文件长度
	 */
	private int mFingerprintTemplateTotalLength;
	private int mFingerprintTemplateLength;
	private int mFingerprintTemplateCRC;
	private int mFpTemplateTotalLength;
	private int mFpTemplateOffset;

	/**
	 * 判断指纹模板文件是否接收完整
	 */
	private boolean checkFingerprintTemplate() {
		MyLogger.ddLog(TAG).e("checkFingerprintTemplate mFingerprintTemplateTotalLength:" +
				mFingerprintTemplateTotalLength + ", mFingerprintTemplateLength:" +
				mFingerprintTemplateLength + ", mFingerprintTemplateCRC:" +
				mFingerprintTemplateCRC + "--" + FileUtils.getFileCrc(mFingerprintTemplatePath));
		// Completeness is judged by length alone. The stored and file CRCs are only logged, never
		// compared.
		return mFingerprintTemplateTotalLength == mFingerprintTemplateLength;
	}

	public void uploadFingerprintTemplateToServer() {
		MyLogger.ddLog(TAG).e("call api uploadFingerprintTemplateToServer----------");
		mFingerprintTemplatePath = FileUtils.getDirPath(mContext, "/fingerprint/") + "template.jpeg";
		File currentTemplate = new File(mFingerprintTemplatePath);
		// Falls back to the in-memory CRC when no value is stored under fp_template_crc. The
		// stored value must be an Integer for the cast to hold.
		mFingerPrintInfo.setData_crc((Integer) SPUtil.getInstance(mContext).get("fp_template_crc", mFingerprintTemplateCRC));
		HttpManager.uploadFp(mDeviceId, mFingerPrintInfo.getRenter_id(), mFingerPrintInfo.getName(), mFingerPrintInfo.getData_crc(), currentTemplate, new HttpInterface.NetCallback<FpTemplateResponse>() {
			@Override
			public void onSuccess(FpTemplateResponse fpTemplateResponse) {
        Log.d("uploadFp", "success");
        // The finish command is sent, and 6043 reported, only when the full template length has
        // arrived. Otherwise a successful upload reports nothing to the callback.
        if (checkFingerprintTemplate()) {
          if (mOperateFpCallback != null) {
            mOperateFpCallback.onProgress(6043, fpTemplateResponse.getFp_id());
          }
          sendFinishAddFingerPrintCommand();
        }
			}

			@Override
			public void onWrong(int code, String message) {

			}

			@Override
			public void onError(int code, String message) {
        Log.d("uploadFp", code + message);
        if (mOperateFpCallback != null) {
          mOperateFpCallback.onProgress(code, message);
        }
			}
		});
	}

	private void getFingerprintListFromServer() {
		HttpManager.getFpList(mDeviceId, new HttpInterface.NetCallback<List<FingerPrintInfo>>() {
			@Override
			public void onSuccess(List<FingerPrintInfo> fingerPrints) {
				//如果服务器有数据需要以服务器的为准，本地不对
				if (fingerPrints != null) {
					// The lock's list drives the merge. A server entry with the same id replaces
					// the local one but keeps the lock's state and permission. Server-only entries
					// are dropped. The loop is local size times server size.
					List<FingerPrintInfo> localFilterList = new ArrayList<>();
					for (int i = 0; i < mFingerPrintList.size(); i++) {
						boolean isNeedChange = false;
						FingerPrintInfo localLockInfo = mFingerPrintList.get(i);
						for (int j = 0; j < fingerPrints.size(); j++) {
							FingerPrintInfo serverLockInfo = fingerPrints.get(j);
							//id相等，是一张 ，门锁数据为最高权限
							if (localLockInfo.getId() == serverLockInfo.getId()) {
								isNeedChange = true;
								serverLockInfo.setFp_state(localLockInfo.getFp_state());
								serverLockInfo.setPermission(localLockInfo.getPermission());
								localLockInfo = serverLockInfo;
								break;
							}
						}
						// Unmatched local entries are renamed to the prefix plus id and changed in
						// place, so mFingerPrintList is modified too.
						if (!isNeedChange) {
							//id不同，需要修改名字，上传服务器
							localLockInfo.setName("指纹" + localLockInfo.getId());
							localLockInfo.setOperation(1);
							localLockInfo.setOperation_stage(3);
						}
						localFilterList.add(localLockInfo);
					}
					uploadFingerprintListToServer(localFilterList);
				} else {
					//服务器无数据，同步门锁数据到服务器，修改名字
					for (int i = 0; i < mFingerPrintList.size(); i++) {
						FingerPrintInfo localLockInfo = mFingerPrintList.get(i);
						localLockInfo.setName("指纹" + localLockInfo.getId());
						localLockInfo.setOperation(1);
						localLockInfo.setOperation_stage(3);
					}
					uploadFingerprintListToServer(mFingerPrintList);
				}
			}

			@Override
			public void onWrong(int code, String message) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onProgress(6021, "同步指纹列表到服务器失败");
				}
			}

			@Override
			public void onError(int code, String message) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onProgress(6021, code + "-" + message);
				}
			}
		});

	}

	private void uploadFingerprintListToServer(List<FingerPrintInfo> fingerPrints) {
		MyLogger.ddLog(TAG).i("in door fplist:" + new Gson().toJson(fingerPrints));
		List<FingerPrintInfo> fingerPrintInfoList = new ArrayList<>();
		// Status 1 is always kept. Status 2 is kept only when both begin and end lie strictly
		// between the two bounds. Any other status is dropped. Every entry must carry a
		// permission.
		for (FingerPrintInfo fingerPrintInfo : fingerPrints) {
			YDPermission permission = fingerPrintInfo.getPermission();
			if (permission.getStatus() == 1) {
				fingerPrintInfoList.add(fingerPrintInfo);
			} else {
				if (permission.getBegin() < 2114352000000L && permission.getBegin() > 946656000000L &&
						permission.getEnd() < 2114352000000L && permission.getEnd() > 946656000000L) {
					// 非指定时间范围内无效
					if (permission.getStatus() == 2) {
						fingerPrintInfoList.add(fingerPrintInfo);
					}
				}
			}
		}
		MyLogger.ddLog(TAG).i("sync fplist:" + new Gson().toJson(fingerPrints));
		// The current time is sent with the filtered list. Success reports 6020 and either failure
		// reports 6021.
		HttpManager.syncFp(mDeviceId, System.currentTimeMillis(), fingerPrintInfoList, new HttpInterface.NetCallback<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				MyLogger.ddLog(TAG).e("uploadFingerprintListToServer ------");
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onProgress(6020, "同步指纹列表到服务器成功");
				}
			}

			@Override
			public void onWrong(int code, String message) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onProgress(6021, "同步指纹列表到服务器失败");
				}
			}

			@Override
			public void onError(int code, String message) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onProgress(6021, code + "-" + message);
				}
			}
		});
	}

	private void uploadNFCListToServer(List<LockNFCInfo> nfcList) {
		MyLogger.ddLog(TAG).i("in door nfclist:" + new Gson().toJson(nfcList));
		List<LockNFCInfo> nfcInfoList = new ArrayList<>();
		// Same filter as the fingerprint upload: status 1 always, status 2 only inside the bounds.
		for (LockNFCInfo nfcInfo : nfcList) {
			YDPermission permission = nfcInfo.getPermission();
			if (permission.getStatus() == 1) {
				nfcInfoList.add(nfcInfo);
			} else {
				if (permission.getBegin() < 2114352000000L && permission.getBegin() > 946656000000L &&
						permission.getEnd() < 2114352000000L && permission.getEnd() > 946656000000L) {
					// 非指定时间范围内无效
					if (permission.getStatus() == 2) {
						nfcInfoList.add(nfcInfo);
						MyLogger.ddLog(TAG).i("uploadNFCListToServer filter:" + nfcInfo);
					}
				}
			}
		}
		HttpManager.syncNFC(mDeviceId, System.currentTimeMillis(), nfcInfoList, new HttpInterface.NetCallback<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				MyLogger.ddLog(TAG).e("uploadNFCListToServer ------");
				if (mOperateNFCCallback != null) {
					mOperateNFCCallback.onSuccess(6061, "同步NFC列表到服务器成功");
				}
			}

			@Override
			public void onWrong(int code, String message) {
				if (mOperateNFCCallback != null) {
					mOperateNFCCallback.onError(6062, "同步NFC列表到服务器失败");
				}
			}

			@Override
			public void onError(int code, String message) {
				if (mOperateNFCCallback != null) {
					mOperateNFCCallback.onError(6062, code + "-" + message);
				}
			}
		});
	}

	/**
	 * 更新指纹状态到服务器
	 */
	private void updateFingerprintStatusToServer() {
		// Each update type sets its own state and operation with stage 3. Any other value leaves
		// those fields as they were but still uploads.
		if (mUpdateFingerprintType == 1) {
			mFingerPrintInfo.setFp_state(2);
			mFingerPrintInfo.setOperation(5);
			mFingerPrintInfo.setOperation_stage(3);
		} else if (mUpdateFingerprintType == 2) {
			mFingerPrintInfo.setFp_state(5);
			mFingerPrintInfo.setOperation(4);
			mFingerPrintInfo.setOperation_stage(3);
		} else if (mUpdateFingerprintType == 3) {
			mFingerPrintInfo.setFp_state(2);
			mFingerPrintInfo.setOperation(3);
			mFingerPrintInfo.setOperation_stage(3);
		} else if (mUpdateFingerprintType == 4) {
			mFingerPrintInfo.setFp_state(1);
			mFingerPrintInfo.setOperation(2);
			mFingerPrintInfo.setOperation_stage(3);
		}
		// fp_id is copied from id before upload, so id must already be set.
		mFingerPrintInfo.setFp_id(mFingerPrintInfo.getId());
		MyLogger.ddLog(TAG).i("update fp :" + new Gson().toJson(mFingerPrintInfo));
		HttpManager.updateFpStatus(mDeviceId, mFingerPrintInfo, new HttpInterface.NetCallback<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onProgress(6046, "更新指纹状态到服务器成功");
				}
			}

			@Override
			public void onWrong(int code, String message) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onError(code, message);
				}
			}

			@Override
			public void onError(int code, String message) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onError(code, message);
				}
			}
		});
	}

	private void getNFCListFromServer() {

		MyLogger.ddLog(TAG).e("getNFCListFromServer: mActionMode = " + mActionMode);
		// Only action mode 35 fetches the list. Any other mode does nothing and fires no callback.
		if (mActionMode == 35) {
			HttpManager.getNFCList(mDeviceId, new HttpInterface.NetCallback<GetNFCListRsp>() {
				@Override
				public void onSuccess(GetNFCListRsp nfclistRsp) {
					MyLogger.ddLog(TAG).e("getNFCListFromServer: onSuccess" + nfclistRsp);
					List<LockNFCInfo> list = nfclistRsp.getCards();
					//如果服务器有数据需要以服务器的为准，本地不对
					if (list != null) {
						// Same merge as the fingerprint list, except that the lock's card type is
						// also kept on matched entries.
						List<LockNFCInfo> localFilterList = new ArrayList<>();
						for (int i = 0; i < mLocalNFCList.size(); i++) {
							boolean isNeedChange = false;
							LockNFCInfo localLockInfo = mLocalNFCList.get(i);
							for (int j = 0; j < list.size(); j++) {
								LockNFCInfo serverLockInfo = list.get(j);
								//id相等，是一张 ，门锁数据为最高权限
								if (localLockInfo.getId() == serverLockInfo.getId()) {
									isNeedChange = true;
									serverLockInfo.setStatus(localLockInfo.getStatus());
									serverLockInfo.setPermission(localLockInfo.getPermission());
									serverLockInfo.setCard_type(localLockInfo.getCard_type());
									localLockInfo = serverLockInfo;
									break;
								}
							}

							if (!isNeedChange) {
								//id不同，需要修改名字，上传服务器
								localLockInfo.setName("NFC" + localLockInfo.getId());
								localLockInfo.setOperation(1);
								localLockInfo.setOperation_stage(3);
							}
							localFilterList.add(localLockInfo);
						}
						uploadNFCListToServer(localFilterList);
					} else {
						//服务器无数据，同步门锁数据到服务器，修改名字
						for (int i = 0; i < mLocalNFCList.size(); i++) {
							LockNFCInfo localLockInfo = mLocalNFCList.get(i);
							localLockInfo.setName("NFC" + localLockInfo.getId());
							localLockInfo.setOperation(1);
							localLockInfo.setOperation_stage(3);
						}
						uploadNFCListToServer(mLocalNFCList);
					}
				}

				@Override
				public void onWrong(int code, String message) {
					MyLogger.ddLog(TAG).e("getNFCListFromServer: onWrong" + message);
					if (mOperateNFCCallback != null) {
						mOperateNFCCallback.onError(6062, "同步NFC列表到服务器失败");
					}
				}

				@Override
				public void onError(int code, String message) {
					MyLogger.ddLog(TAG).e("getNFCListFromServer: onError" + message);
					if (mOperateNFCCallback != null) {
						mOperateNFCCallback.onError(6062, code + "-" + message);
					}
				}
			});
		}
	}

	@Deprecated
	private void sendSaveFingerprintResultToServer(final int type) {
		mHttpMethod.addFingerprintToLockFinish(mContext, mCurUuid, mFingerPrintInfo.getId() + "", type + "", new HttpInterface.GeneralCallback() {
			@Override
			public void onSuccess(Object... results) {
				MyLogger.ddLog(TAG).e("addFingerprintToLockFinish ------renter_id:" + (String) results[0]);

				if (type == 1) {
					if (mOperateFpCallback != null) {
						mOperateFpCallback.onProgress(6039, "通知服务器门锁保存指纹模板成功");
					}
				} else {
					if (mOperateFpCallback != null) {
						mOperateFpCallback.onProgress(6040, "通知服务器门锁保存指纹模板失败");
					}
				}
			}

			@Override
			public void onError(int errorCode, String msg) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onError(errorCode, msg);
				}
			}

			@Override
			public void onWrong(String msg) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onError(-1, msg);
				}
			}
		});
	}

	private void saveFingerprintResultToServer(final int type) {
		MyLogger.ddLog(TAG).e("call api saveFingerprintResultToServer ------type:" + type);
		MyLogger.ddLog(TAG).e("permission begin:" + mFingerPrintInfo.getPermission().getBegin() + " end:" + mFingerPrintInfo.getPermission().getEnd());
		HttpManager.addFpFinish(mDeviceId, mAddFingerprintBindUser, mFingerPrintInfo, type, new HttpInterface.NetCallback<Void>() {
			@Override
			public void onSuccess(Void unused) {
				if (mOperateFpCallback != null) {
					// The HTTP call succeeding does not mean the save succeeded. Only type 1
					// reports 6039, and every other type reports 6040.
					if (type == 1) {
						mOperateFpCallback.onProgress(6039, "通知服务器门锁保存指纹模板成功");
					} else {
						mOperateFpCallback.onProgress(6040, "通知服务器门锁保存指纹模板失败");
					}
				}
			}

			@Override
			public void onWrong(int code, String message) {
				// Server codes are passed through onProgress here, not onError, unlike the status
				// update.
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onProgress(code, message);
				}
			}

			@Override
			public void onError(int code, String message) {
				if (mOperateFpCallback != null) {
					mOperateFpCallback.onProgress(code, message);
				}
			}
		});

	}

	private void sendSingleFPTemplateData(int idSize) {

		// Sends one packet per call. With idSize 256 and a 1000-byte template, calls send 256
		// bytes at offsets 0, 256 and 512, then 232 bytes at 768. The next call sees 0 remaining
		// and stops. idSize must be positive, or the division throws.
		int condition = mFpTemplateTotalLength - mFpTemplateOffset;
		MyLogger.ddLog(TAG).e("sendSingleFPTemplateData mFpTemplateTotalLength:" +
				mFpTemplateTotalLength + ", mFpTemplateOffset:" +
				mFpTemplateOffset + ", condition:" +
				condition);
		if (condition > 0) {
			byte[] info;
			// A full packet is sent whenever at least idSize bytes remain.
			if (condition / idSize > 0) {
				info = new byte[idSize];
				// The offset advances only after the copy and send, so each packet carries the
				// offset it was read from.
				System.arraycopy(mFingerPrintInfo.getTemplate_data(), mFpTemplateOffset, info, 0, info.length);
				sendFingerPrintTemplateOriginalToLockCommand(mFpTemplateOffset, info.length, info);
				mFpTemplateOffset += idSize;
			} else if (condition / idSize == 0) {
				info = new byte[condition];
				System.arraycopy(mFingerPrintInfo.getTemplate_data(), mFpTemplateOffset, info, 0, info.length);
				sendFingerPrintTemplateOriginalToLockCommand(mFpTemplateOffset, info.length, info);
				mFpTemplateOffset += condition;
			}
			// 300ms后发送下一包
			mHandler.sendEmptyMessageDelayed(108, 300);
		}

	}


	/**
	 * 获取当前的加密key
	 */
	private void fetchEncryptKeyFromServer(final Context context, final String uuid) {
		HttpManager.fetchCryptSecret(new HttpInterface.NetCallback<String>() {
			@Override
			public void onSuccess(String encrySecret) {
				MyLogger.ddLog(TAG).i("get encryptKey success");
				// 获取服务器密钥
				mEncryptKey = encrySecret;
				fetchBleKeyFromServer();
				// The trans key is fetched here only for the old protocol, with bind mode 0 and
				// time 0.
				if (!mIsUseNewProtocol) {
					fetchTransKeyFromServer(context, uuid, 0, 0L);
				}

			}

			@Override
			public void onWrong(int code, String message) {
				MyLogger.ddLog(TAG).e("获取encryptkey失败");
			}

			@Override
			public void onError(int code, String message) {
				MyLogger.ddLog(TAG).e("获取encryptkey失败" + code + " - " + message);
			}
		});
	}

	private void syncHistoryJudgeTranskey(int bindMode, long lastBindTime) {
		// A non-null trans key goes straight to the time command with the last bind time.
		// Otherwise the key is fetched with the same bind mode and time.
		if (mCurTranskey != null) {
			// 传入最后一次绑定时间收records
			sendTimeCommand(mCurUuid, mCurTranskey, lastBindTime);
		} else {
			MyLogger.ddLog(TAG).e("mCurTranskey为空，从服务器读取mCurTranskey");
			fetchTransKeyFromServer(mContext, mCurUuid, bindMode, lastBindTime);
		}
	}
}
