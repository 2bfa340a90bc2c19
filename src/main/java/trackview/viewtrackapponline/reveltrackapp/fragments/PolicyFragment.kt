package trackview.viewtrackapponline.reveltrackapp.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import trackview.viewtrackapponline.reveltrackapp.R
import trackview.viewtrackapponline.reveltrackapp.utils.SharedPreferenceUtils

/**
 * Start screen until fine location and camera are granted: Accept asks for both, and home opens
 * once both are granted. A refusal keeps the user here.
 */
class PolicyFragment : BaseFragment() {

    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            if (result.isNotEmpty() && result.values.all { it }) {
                findNavController().navigate(
                    R.id.navigation_home, null,
                    NavOptions.Builder().setPopUpTo(R.id.policyFragment, true).build()
                )
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_policy, container, false)
        root.findViewById<MaterialButton>(R.id.btn_accept).setOnClickListener {
            SharedPreferenceUtils.saveData(requireContext(), "is_accepted", true)
            permissionRequest.launch(
                arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.CAMERA
                )
            )
        }
        return root
    }
}
