package com.qualavik.appframework.photo

import android.os.Parcelable

import com.qualavik.appframework.base.BaseActivity

// 카메라에서 사진을 찍거나, 앨범에서 사진을 선택할 때 사용하는 interface
interface PhotoSelector : Parcelable {
	// 처리 요청 시 handler 를 구분하기 위해 사용할 ID
	val reqId: Int

	// 외부에서 전달받은 파라미터
	var params : String

	// 처리가 시작된 시점엔 여기서 필요한 정보를 세팅해야 함
	fun init(activity: BaseActivity)

	// 앨범에서 사진 선택 요청
	fun selectPhotoFromAlbum(activity: BaseActivity)
	// 카메라에서 사진 선택 요청
	fun selectPhotoFromCamera(activity: BaseActivity, filename : String)

	// photo selector close 할 때 마무리 처리 진행
	fun close(activity: BaseActivity)
}
